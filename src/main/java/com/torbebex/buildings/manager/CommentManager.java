/*
 * Stores and reads building comments in the local "comments" table through the shared DBConnector,
 * and also sends new comments to a content provider. The read methods share one column list and
 * alias the comment id to "_id", as Android cursor adapters need. Lookups by id return a ready
 * Comment and close their cursor; the list queries return open cursors that the caller must close.
 * The class also keeps paging and progress counters that callers set and advance; nothing here
 * resets them.
 */
package com.torbebex.buildings.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.model.Comment.GET_RESPONSE_COLUMNS;
import com.torbebex.buildings.model.Comment.POST_REQUEST_COLUMNS;
import com.torbebex.buildings.storage.CommentURI;

public class CommentManager {
	
	/**
	 * Created lazily by getInstance, so every caller shares the same counters and page state.
	 */
	private static CommentManager instance;
	/**
	 * Fixed page size for comment paging; nothing in this class uses it.
	 */
	public static final int PER_PAGE = 15;
	
	/**
	 * Public and mutable: starts at page 1 and goes up by one on each updatePageCount call.
	 */
	public int PAGE_COUNT = 1;
	
	private long totalNumberComments = 0;
	/**
	 * Running total fed through addProcessedRecords, e.g. adding 15 and then 15 gives 30.
	 */
	private long processedRecords = 0;
	
	/**
	 * Synchronized, so two threads calling it at once still get a single instance.
	 */
	public static synchronized CommentManager getInstance() {
		if (instance == null) {
			instance = new CommentManager();
		}
		return instance;
	}
	
	/**
	 * Returns the row id that DBConnector.insert gives back. Only a non-negative id is copied onto
	 * the comment, so a negative result leaves its id as it was.
	 */
	public long saveComment(Comment comment) throws DBException {
		long ret = 0;
		DBConnector dbc = DBConnector.getInstance();
		ret = dbc.insert("comments", comment.getContentValues());
		if (ret >= 0) {
			comment.setId(ret);
		}
		return ret;
	}
	
	public void deleteAllComments() throws DBException {
		DBConnector.getInstance().delete("comments", null, null);
	}
	
	/**
	 * Goes through the content resolver, not DBConnector, so the provider behind CommentURI
	 * decides where the row goes. The Uri it returns, which may be null, is passed back unchanged.
	 */
	public Uri addComment(int userID, int buildingID, String commentBody, Context c) {
		ContentValues values = new ContentValues();
		values.put(POST_REQUEST_COLUMNS.USER_ID.getName(), userID);
		values.put(POST_REQUEST_COLUMNS.BUILDING_ID.getName(), buildingID);
		values.put(POST_REQUEST_COLUMNS.TEXT.getName(), commentBody);
		return c.getContentResolver().insert(CommentURI.CONTENT_URI, values);
	}

	public Cursor getAllCommentsForBuilding(long building_id) throws DBException {
		// Newest first: rows are sorted by created_at descending. The returned cursor stays open
		// for the caller.
		return DBConnector.getInstance().query("comments", new String[] {GET_RESPONSE_COLUMNS.COMMENT_ID.getName()+" as "+BaseColumns._ID,GET_RESPONSE_COLUMNS.USER_ID.getName(),GET_RESPONSE_COLUMNS.USER_NAME.getName(), GET_RESPONSE_COLUMNS.USER_IMAGE.getName(),GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),GET_RESPONSE_COLUMNS.TEXT.getName(),GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, GET_RESPONSE_COLUMNS.BUILDING_ID+"="+building_id, null, GET_RESPONSE_COLUMNS.CREATED_AT.getName()+" desc");
	}
	
	public Cursor getNewestCommentForBuilding(long building_id) throws DBException {
		// The limit travels inside the ordering argument, so at most one row, the latest by
		// created_at, comes back.
		return DBConnector.getInstance().query("comments", new String[] {GET_RESPONSE_COLUMNS.COMMENT_ID.getName()+" as "+BaseColumns._ID,GET_RESPONSE_COLUMNS.USER_ID.getName(),GET_RESPONSE_COLUMNS.USER_IMAGE.getName(), GET_RESPONSE_COLUMNS.USER_NAME.getName(),GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),GET_RESPONSE_COLUMNS.TEXT.getName(),GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, GET_RESPONSE_COLUMNS.BUILDING_ID+"="+building_id, null, GET_RESPONSE_COLUMNS.CREATED_AT.getName()+" desc limit 1");
	}
	
	public Cursor getAllTransactingComments(long building_id) throws DBException {
		// Same columns and building filter as getAllCommentsForBuilding, but no ordering, so rows
		// arrive in whatever order the database returns them.
		return DBConnector.getInstance().query("comments", new String[] {GET_RESPONSE_COLUMNS.COMMENT_ID.getName()+" as "+BaseColumns._ID,GET_RESPONSE_COLUMNS.USER_ID.getName(),GET_RESPONSE_COLUMNS.USER_NAME.getName(), GET_RESPONSE_COLUMNS.USER_IMAGE.getName(),GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),GET_RESPONSE_COLUMNS.TEXT.getName(),GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, GET_RESPONSE_COLUMNS.BUILDING_ID+"="+building_id, null, null);
	}
	
	public Comment getCommentById(long id) throws DBException {
		Comment result = null;
		Cursor cursor = null;
		try {
			// Filters on the ID column while the selected id is COMMENT_ID renamed to _id. If no
			// row matches, the method returns null. The finally block closes the cursor even when
			// Comment's constructor throws.
			cursor = DBConnector.getInstance().query("comments", new String[] {GET_RESPONSE_COLUMNS.COMMENT_ID.getName()+" as "+BaseColumns._ID,GET_RESPONSE_COLUMNS.USER_ID.getName(),GET_RESPONSE_COLUMNS.USER_NAME.getName(), GET_RESPONSE_COLUMNS.USER_IMAGE.getName(),GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),GET_RESPONSE_COLUMNS.TEXT.getName(),GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, GET_RESPONSE_COLUMNS.ID.getName()+"="+id, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = new Comment(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Runs the same query as getCommentById and returns the same result for the same id.
	 */
	public Comment getCommentPostingById(long id) throws DBException {
		Comment result = null;
		Cursor cursor = null;
		try {
			cursor = DBConnector.getInstance().query("comments", new String[] {GET_RESPONSE_COLUMNS.COMMENT_ID.getName()+" as "+BaseColumns._ID,GET_RESPONSE_COLUMNS.USER_ID.getName(),GET_RESPONSE_COLUMNS.USER_NAME.getName(), GET_RESPONSE_COLUMNS.USER_IMAGE.getName(),GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),GET_RESPONSE_COLUMNS.TEXT.getName(),GET_RESPONSE_COLUMNS.CREATED_AT.getName() }, GET_RESPONSE_COLUMNS.ID.getName()+"="+id, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = new Comment(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	public void updatePageCount() {
		PAGE_COUNT ++;
	}

	public long getTotalNumberComments() {
		return totalNumberComments;
	}

	public void setTotalNumberComments(long totalNumberComments) {
		this.totalNumberComments = totalNumberComments;
	}

	public long getProcessedRecords() {
		return processedRecords;
	}

	/**
	 * Adds to the current total rather than replacing it.
	 */
	public void addProcessedRecords(long processedRecords) {
		this.processedRecords += processedRecords;
	}
	
}
