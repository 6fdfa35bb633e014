/*
 * Stores Programme rows in the "programmes" table through the shared DBConnector, using one lazily
 * created instance. It can insert rows, check whether any exist, read them all or filter them by
 * substring, and delete them all. Cursors are returned open, with the programme id renamed to _id.
 * Two in-memory counters, total and processed, are set and added to by callers. Nothing here links
 * them to the table's contents.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Programme;
import com.torbebex.buildings.model.Programme.PROGRAMME_CUR_COL;

public class ProgrammeManager {
	public static final int PER_PAGE = 500;

	private long totalNumRecords = 0;
	private long processedRecords = 0;
	
	private static ProgrammeManager instance = null;

	public synchronized static ProgrammeManager getInstance() {
		if (instance == null) {
			instance = new ProgrammeManager();
		}

		return instance;
	}

	public long saveProgramme(Programme programme) throws DBException {
		long result = DBConnector.getInstance().insert(
				"programmes", programme.getContentValues());
		// The programme takes the row id only when the insert returned zero or more.
		if (result >= 0)
			programme.setId(result);
		return result;
	}
	/**
	 * 
	 * @return if some programme is present in the database.
	 * 
	 * @throws DBException
	 */
	public boolean areProgrammesPresent() throws DBException {

		Cursor c= null;
		boolean result= false;
		try{
			// COUNT(1) always produces exactly one row, so reading column 0 of the first row
			// yields the count. Any count above zero returns true.
			c = DBConnector.getInstance().rawQuery(
				"SELECT COUNT(1) as number FROM programmes;");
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

	public Cursor getAllProgrammes() throws DBException {
		// Returns every programme, unordered, with its id renamed to _id and its value.
		return DBConnector.getInstance().query("programmes",
				new String[] {
						PROGRAMME_CUR_COL.PROGRAMME_ID.getName() + " as _id",
						PROGRAMME_CUR_COL.VALUE.getName() });
	}

	public Cursor getProgrammesLike(String like) throws DBException {
		// quotes are doubled so the value stays inside the SQL string literal
		String escaped = like == null ? null : like.replace("'", "''");
		// The value is wrapped as '%…%', so "arch" matches any value containing it. A null
		// argument is concatenated by Java as the text "null".
		return DBConnector.getInstance().rawQuery(
				"SELECT " + PROGRAMME_CUR_COL.PROGRAMME_ID.getName() + " as _id, "
						+ PROGRAMME_CUR_COL.VALUE.getName() + " FROM programmes WHERE "
						+ PROGRAMME_CUR_COL.VALUE.getName() + " like '%" + escaped
						+ "%' ;");
	}

	public void deleteAllProgrammes() throws DBException {
		DBConnector.getInstance().delete("programmes", null,
				null);
	}

	
	/**
	 * @return the processedRecords
	 */
	public long getProcessedRecords() {
		return processedRecords;
	}

	/**
	 * @param numProcessed the number of records to add to processedRecords
	 */
	public void addProcessedRecords(long numProcessed) {
		// Counts up from 0; no method here resets it.
		this.processedRecords += numProcessed;;
	}

	/**
	 * @return the totalNumRecords
	 */
	public long getTotalNumRecords() {
		return totalNumRecords;
	}

	/**
	 * @param totalNumRecords the totalNumRecords to set
	 */
	public void setTotalNumRecords(long totalNumRecords) {
		this.totalNumRecords = totalNumRecords;
	}

}
