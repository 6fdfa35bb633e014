/*
 * Caches media records fetched for a request URL or a building in the local media table and
 * decides when that cache must be reloaded. isCacheOutdated checks the age of a URL's oldest rows,
 * and isLessRecordsInDB compares the stored count with what a page needs. Deletes clear rows by
 * URL, by building, or all at once. The single shared instance also keeps a page counter and an
 * error flag with a key-to-message map filled through addError. Query methods return open cursors
 * the caller must close; the counting helpers close their own.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Media;

import java.util.HashMap;

public class MediaManager {

	private static MediaManager instance;
	public static final int RECORDS_PER_PAGE = 15;
	/**
	 * Starts at 1 and rises by one per updatePageCount; it is public, so other code may also write
	 * it, and a value of 0 changes isLessRecordsInDB's answer for a URL with no rows.
	 */
	public int PAGE_COUNT = 1;
	public  int TOTAL_NUM_RECORDS;
	private boolean hasErrors;
	/**
	 * Never null: an answer with the error flag but no error entries leaves it empty.
	 */
	private HashMap<String, String> errors = new HashMap<String, String>();
	// cache lifetime in hours
	private static final int CACHE_TIMEOUT = 1;

	public static synchronized MediaManager getInstance() {
		if (instance == null)
			instance = new MediaManager();

		return instance;
	}

	// escape single quotes so the value stays inside the SQL string literal
	private static String escape(String value) {
		// E.g. "it's" becomes "it''s"; null is passed through unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The new row id is written back into m only when the insert returns a non-negative value.
	 */
	public long saveMedia(Media m) throws DBException {
		// insert media object to database
		long result = DBConnector.getInstance().insert(
				"media", m.getContentValues());

		if (result >= 0) {
			m.setId(result);
		}

		return result;
	}

	/**
	 * Forgets the errors of an earlier upload or delete, so each answer is judged on its own.
	 */
	public void clearErrors() {
		hasErrors = false;
		if (errors != null) {
			errors.clear();
		}
	}

	public void addError(String key, String value) {
		if (errors == null) {
			errors = new HashMap<String, String>();
		}
		// A later message for the same key replaces the earlier one.
		errors.put(key, value);
	}
	
	public Cursor getCursorMediaByMediaId(int mediaId) throws DBException{
		// Selects the rows whose media id equals mediaId, with the model's standard cursor
		// columns.
		return DBConnector.getInstance().query(
				"media",
				Media.getCursorColumnsAsArray(),
				Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " = " + mediaId, null, null);	
	}

	/**
	 * query first pictures stored for given request
	 * 
	 * @return cursor with requested columns and at most numberPerPage pictures
	 * @throws DBException
	 *             - if error occures during DB operation
	 */
	public Cursor getFirstNPictures(String requestURL, int numberPerPage)
			throws DBException {
		// Only rows of this URL whose type is 0, 1, 2, 7 or 8, lowest media id first. The limit
		// rides at the end of the order-by text, so e.g. numberPerPage 15 yields at most 15 rows.
		return DBConnector.getInstance().query(
				"media",
				Media.getCursorColumnsAsArray(),
				Media.GET_RESPONSE_COLUMNS.REQUEST_URL + " = '" + escape(requestURL)
						+ "' and " + Media.GET_RESPONSE_COLUMNS.TYPE + " in (0, 1, 2, 7, 8)",
				null,
				Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " asc limit "
						+ numberPerPage);
	}

	public Cursor getFirstNMediasForBuilding(int building_id, int numberPerPage)
			throws DBException {
		// Same type filter, applied per building; the media id comes back as _id for cursor
		// adapters, lowest ids first, at most numberPerPage rows.
		return DBConnector.getInstance().query(
				"media",
				new String[] { Media.GET_RESPONSE_COLUMNS.RECORD_STATE.getName(), Media.GET_RESPONSE_COLUMNS.TRANSACTION_RESULT.getName(), Media.GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName(), Media.GET_RESPONSE_COLUMNS.REQUEST_URL.getName(),
								Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " as _id",
								Media.GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),
								Media.GET_RESPONSE_COLUMNS.BUILDING_VALUE.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_BIG.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_ACTIVITY.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_SMALL.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_THUMBNAIL.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_FEATURED.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName(),
								Media.GET_RESPONSE_COLUMNS.FILE_ANDROID_FEATURED.getName(),
								Media.GET_RESPONSE_COLUMNS.TITLE.getName(),
								Media.GET_RESPONSE_COLUMNS.COPYRIGHT.getName(),
								Media.GET_RESPONSE_COLUMNS.DESCRIPTION.getName(),
								Media.GET_RESPONSE_COLUMNS.TYPE.getName(),
								Media.GET_RESPONSE_COLUMNS.THUMB.getName(),
								Media.GET_RESPONSE_COLUMNS.PARENT_ID.getName(),
								Media.GET_RESPONSE_COLUMNS.CREATED_AT.getName(),
								Media.GET_RESPONSE_COLUMNS.WIDTH.getName(),
								Media.GET_RESPONSE_COLUMNS.HEIGHT.getName(),
								Media.GET_RESPONSE_COLUMNS.LINK.getName(),
								Media.GET_RESPONSE_COLUMNS.POST.getName(),
								Media.GET_RESPONSE_COLUMNS.VCC.getName(),
								Media.GET_RESPONSE_COLUMNS.DURATION.getName(),
								Media.GET_RESPONSE_COLUMNS.SHOW_FRAME.getName(),
								Media.GET_RESPONSE_COLUMNS.ERROR.getName(),
								Media.GET_RESPONSE_COLUMNS.USER_ID.getName(),
								Media.GET_RESPONSE_COLUMNS.USER_VAL.getName(),
								Media.GET_RESPONSE_COLUMNS.VERSION.getName() },
				Media.GET_RESPONSE_COLUMNS.BUILDING_ID + " = " + building_id
						+ " and " + Media.GET_RESPONSE_COLUMNS.TYPE + " in (0, 1, 2, 7, 8)",
				null,
				Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " asc limit "
						+ numberPerPage);
	}

	public Cursor getPictureMediasForBuilding(long building_id)
			throws DBException {
		// Same columns and filter as getFirstNMediasForBuilding but with no row limit, so every
		// matching media of the building is returned.
		return DBConnector.getInstance().query(
				"media",
				new String[] { Media.GET_RESPONSE_COLUMNS.RECORD_STATE.getName(), Media.GET_RESPONSE_COLUMNS.TRANSACTION_RESULT.getName(), Media.GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName(), Media.GET_RESPONSE_COLUMNS.REQUEST_URL.getName(),
						Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " as _id",
						Media.GET_RESPONSE_COLUMNS.BUILDING_ID.getName(),
						Media.GET_RESPONSE_COLUMNS.BUILDING_VALUE.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_BIG.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_ACTIVITY.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_SMALL.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_THUMBNAIL.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_FEATURED.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_IPHONE.getName(),
						Media.GET_RESPONSE_COLUMNS.FILE_ANDROID_FEATURED.getName(),
						Media.GET_RESPONSE_COLUMNS.TITLE.getName(),
						Media.GET_RESPONSE_COLUMNS.COPYRIGHT.getName(),
						Media.GET_RESPONSE_COLUMNS.DESCRIPTION.getName(),
						Media.GET_RESPONSE_COLUMNS.TYPE.getName(),
						Media.GET_RESPONSE_COLUMNS.THUMB.getName(),
						Media.GET_RESPONSE_COLUMNS.PARENT_ID.getName(),
						Media.GET_RESPONSE_COLUMNS.CREATED_AT.getName(),
						Media.GET_RESPONSE_COLUMNS.WIDTH.getName(),
						Media.GET_RESPONSE_COLUMNS.HEIGHT.getName(),
						Media.GET_RESPONSE_COLUMNS.LINK.getName(),
						Media.GET_RESPONSE_COLUMNS.POST.getName(),
						Media.GET_RESPONSE_COLUMNS.VCC.getName(),
						Media.GET_RESPONSE_COLUMNS.DURATION.getName(),
						Media.GET_RESPONSE_COLUMNS.SHOW_FRAME.getName(),
						Media.GET_RESPONSE_COLUMNS.ERROR.getName(),
						Media.GET_RESPONSE_COLUMNS.USER_ID.getName(),
						Media.GET_RESPONSE_COLUMNS.USER_VAL.getName(),
						Media.GET_RESPONSE_COLUMNS.VERSION.getName() },
				Media.GET_RESPONSE_COLUMNS.BUILDING_ID + " = " + building_id
						+ " and " + Media.GET_RESPONSE_COLUMNS.TYPE + " in (0, 1, 2, 7, 8)",
				null, Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " asc ");
	}

	/**
	 * delete all media records in DB
	 */
	public void deleteAllMedias() throws DBException {
		DBConnector.getInstance().delete("media",
				null, null);
	}

	public void deleteAllMediasForRequest(String requestURL)
			throws DBException {
		// Removes only rows whose request URL matches exactly, leaving other URLs' cached rows in
		// place.
		DBConnector.getInstance().delete(
				"media",
				Media.GET_RESPONSE_COLUMNS.REQUEST_URL + " = '" + escape(requestURL)
						+ "'", null);
	}

	public void deleteAllMediasForBuilding(int building_id) throws DBException {
		DBConnector.getInstance().delete(
				"media",
				Media.GET_RESPONSE_COLUMNS.BUILDING_ID + " = " + building_id,
				null);
	}

	public boolean isCacheOutdated(String requestURL) throws DBException {
		// Starts true, so a null cursor reports the cache as outdated. A URL with no stored rows
		// counts 0 and is reported current.
		boolean result = true;

		Cursor c = null;
		try {
			// Counts rows for this URL that are older than CACHE_TIMEOUT hours and whose timestamp
			// equals the oldest timestamp among this URL's rows. For example, if this URL's oldest
			// row is 90 minutes old, the result is true, whatever other URLs have stored.
			String sql = "SELECT count(*) as number FROM "
					+ "media" + " where datetime("
					+ Media.GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP
							.getName() + ") < datetime('now', '-"+CACHE_TIMEOUT+" hour')"
					+ " and " + Media.GET_RESPONSE_COLUMNS.REQUEST_URL + " = '"
					+ escape(requestURL) + "'" + " and datetime("
					+ Media.GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName()
					+ ")" + " = (select min(datetime("
					+ Media.GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName()
					+ ")) from " + "media" + " m where m." + Media.GET_RESPONSE_COLUMNS.REQUEST_URL
					+ " = media." + Media.GET_RESPONSE_COLUMNS.REQUEST_URL + ");";
			
			c = DBConnector.getInstance().rawQuery(sql);

			if (c != null) {
				c.moveToFirst();
				result = (c.getInt(c.getColumnIndex("number")) == 0) ? false
						: true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * checks whether fewer media records than numberOfRecords are stored in db
	 * for given request
	 * 
	 * @throws DBException
	 */
	public boolean isLessRecordsInDB(String requestURL, int numberOfRecords)
			throws DBException {
		int number;
		// Starts true, so a null cursor also reads as too few records.
		boolean result = true;
		Cursor c = null;
		try {
			c = DBConnector.getInstance().rawQuery(
					"select count(*) as number from "
							+ "media" + " where "
							+ Media.GET_RESPONSE_COLUMNS.REQUEST_URL + " = '"
							+ escape(requestURL) + "';");

			if (c != null) {
				c.moveToFirst();
				number = c.getInt(c.getColumnIndex("number"));

				// With nothing stored and PAGE_COUNT at 0, it returns true at once; the finally
				// block still closes the cursor.
				if (number == 0 && PAGE_COUNT == 0)
					return true;

				// E.g. 15 needed with 10 stored gives true; 15 needed with 15 stored gives false.
				result = numberOfRecords > number;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

    /**
     * this method checks if building has at least 5 media records in db
     * @param building_id - id of building to be checked
     * @return true if at least 5 media records exist for building, false otherwise
     * @throws DBException - if error occurs during database operation
     */
	public boolean isBuildingProfilePictures(int building_id)
			throws DBException {
		int number;
		boolean result = false;
		Cursor c = null;
		try {
			// Counts every media row of the building, whatever its type, unlike the picture
			// queries, which filter by type; the id is compared as quoted text.
			c = DBConnector.getInstance().rawQuery(
					"select count(*) as number from "
							+ "media" + " where "
							+ Media.GET_RESPONSE_COLUMNS.BUILDING_ID + " = '"
							+ building_id + "';");

			if (c != null) {
				c.moveToFirst();
				number = c.getInt(c.getColumnIndex("number"));
				// E.g. 4 rows give false and 5 give true; a null cursor leaves false.
				result = number >= 5;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	public void updatePageCount() {
		// This is the same counter that isLessRecordsInDB checks for 0.
		PAGE_COUNT++;
	}

	/**
	 * get current page count
	 * 
	 * @return current page count
	 */
	public int getPageCount() {
		return PAGE_COUNT;
	}

	public boolean isHasErrors() {
		return hasErrors;
	}

	public void setHasErrors(boolean hasErrors) {
		this.hasErrors = hasErrors;
	}

	public HashMap<String, String> getErrors() {
		return errors;
	}
}
