package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Status;
import com.torbebex.buildings.model.Status.STATUS_CUR_COL;

/**
 * Singleton for the statuses table. It also holds total and processed record counters that callers
 * update.
 */
public class StatusManager {
	public static final int PER_PAGE = 500;

	private long totalNumRecords = 0;
	private long processedRecords = 0;

	private static StatusManager instance = null;

	public synchronized static StatusManager getInstance() {
		if (instance == null) {
			instance = new StatusManager();
		}

		return instance;
	}

	public long saveStatus(Status status) throws DBException {
		long result = DBConnector.getInstance().insert(
				"statuses", status.getContentValues());
		// A negative result means the insert failed, and the status keeps its previous id.
		if (result >= 0)
			status.setId(result);
		return result;
	}

	/**
	 * 
	 * @return true if some status is present in the database. Tests with a raw SQL instead
	 * of a dedicated query.
	 * 
	 * @throws DBException
	 */
	public boolean areStatusesPresent() throws DBException {
		Cursor c= null;
		boolean result= false;
		try{
			// COUNT returns exactly one row even for an empty table. An empty table yields 0 and
			// therefore false.
			c = DBConnector.getInstance().rawQuery(
				"SELECT COUNT(1) as number FROM statuses;");
			if(c!=null){
				c.moveToFirst();
				if(c.getInt(0)>0){
					result= true;
				}else
					result =false;
			}
		}
		finally{
			if (c != null)
				c.close();
		}
		return result;
	}

	public Cursor getAllStatuses() throws DBException {
		// The status id is aliased to _id for cursor adapters. With no where or order, all rows
		// come back in database order.
		return DBConnector.getInstance().query("statuses",
				new String[] {
						STATUS_CUR_COL.STATUS_ID.getName() + " as _id",
						STATUS_CUR_COL.VALUE.getName() });
	}

	public Cursor getStatusesLike(String like) throws DBException {
		// quotes are doubled so the value stays inside the SQL string literal
		String escaped = like == null ? null : like.replace("'", "''");
		// Substring match with % on both sides, so "act" matches "Inactive". A null argument is
		// concatenated as the text "null".
		return DBConnector.getInstance().rawQuery(
				"SELECT " + STATUS_CUR_COL.STATUS_ID.getName() + " as _id, "
						+ STATUS_CUR_COL.VALUE.getName() + " FROM statuses WHERE "
						+ STATUS_CUR_COL.VALUE.getName() + " like '%" + escaped
						+ "%' ;");
	}

	public void deleteAllStatuses() throws DBException {
		DBConnector.getInstance().delete("statuses", null, null);
	}

	/**
	 * @return the processedRecords
	 */
	public long getProcessedRecords() {
		return processedRecords;
	}

	/**
	 * @param numProcessed
	 *            the number of records to add to processedRecords
	 */
	public void addProcessedRecords(long numProcessed) {
		// Adds to the running total rather than replacing it. Nothing in this class resets it.
		this.processedRecords += numProcessed;
	}

	/**
	 * @return the totalNumRecords
	 */
	public long getTotalNumRecords() {
		return totalNumRecords;
	}

	/**
	 * @param totalNumRecords
	 *            the totalNumRecords to set
	 */
	public void setTotalNumRecords(long totalNumRecords) {
		// Set independently of processedRecords. The two are not kept in step here.
		this.totalNumRecords = totalNumRecords;
	}
	
}
