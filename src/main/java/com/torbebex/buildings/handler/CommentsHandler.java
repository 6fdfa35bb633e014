/*
 * Stores one page of comments for a building. The total count goes to the comment manager, and a
 * page parameter of 1 or less clears all stored comments. Each result is saved with the building
 * id taken from the request parameters and a creation timestamp. The manager's PAGE_COUNT is
 * incremented after each processed page. JSON errors become DataFormatException and database
 * errors are rewrapped as DBException, both with the parsing message, and comment observers are
 * notified either way.
 */
package com.torbebex.buildings.handler;

import android.content.Context;
import android.util.Log;

import com.torbebex.buildings.R;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.manager.CommentManager;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.storage.CommentURI;
import com.torbebex.buildings.utils.StringUtils;
import com.torbebex.buildings.utils.exceptions.DataFormatException;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsHandler{
	
	private static final String TAG = CommentsHandler.class.getSimpleName();
	
	public static void handleResponse(JSONObject response, Context context, String request_url , int record_state, HashMap<String, String> getParams) throws DataFormatException, DBException{
		try {
			// The count is stored before the results are read, so it is updated even if the result
			// array turns out to be missing.
			CommentManager.getInstance().setTotalNumberComments(response.getInt(Comment.GET_RESPONSE_COLUMNS.COUNT.getName()));
			JSONArray results = response.getJSONArray(Comment.GET_RESPONSE_COLUMNS.RESULT.getName());
			// Without a page parameter nothing is deleted and the new comments are added to the
			// stored ones. For example, page "1" or "0" clears the list, while page "2" appends to
			// it. A non-numeric value throws NumberFormatException, which neither catch block
			// handles.
			if(getParams != null && getParams.containsKey(Comment.GET_REQUEST_COLUMNS.PAGE.getName())){
				int pageNumber = Integer.valueOf(getParams.get(Comment.GET_REQUEST_COLUMNS.PAGE.getName()));
				if(pageNumber <= 1){
					CommentManager.getInstance().deleteAllComments();
				}
			}
			for(int i =0; i < results.length(); i++){
				Comment comment = new Comment(results.getJSONObject(i));
				// The building id comes from the request parameters, not the response, so they
				// must carry that key for each comment to be linked.
				comment.setBuilding_id(Long.valueOf(getParams.get(Comment.GET_REQUEST_COLUMNS.BUILDING_ID.getName())));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				comment.setRecord_creation_timestamp(StringUtils.toDateTime(calendar));
				CommentManager.getInstance().saveComment(comment);
			}
			// Incremented even when the page returned no results; a JSON or database failure
			// earlier leaves it unchanged.
			CommentManager.getInstance().PAGE_COUNT++;
			Log.d(TAG , results.length()+" comments processed");
		} catch (JSONException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DataFormatException(error_message, e);
		} catch (DBException e) {
			e.printStackTrace();
			String error_message = context.getResources().getString(R.string.exc_parsing_response);
			throw new DBException(error_message, e);
		}finally{
			context.getContentResolver().notifyChange(CommentURI.CONTENT_URI, null);
		}
	}
}
