/*
 * Mirrors the server's company list in the local "companies" table and tracks how far a download
 * has got. Callers set the expected total with setTotalNumRecords and can add progress with
 * addProcessedRecords. areCompaniesPresent compares the table's row count with that expected
 * total. The list and search queries return open cursors with the company id renamed to "_id".
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;
import android.provider.BaseColumns;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Company;
import com.torbebex.buildings.model.Company.GET_RESPONSE_COLUMNS;

public class CompaniesManager {
	
	private static CompaniesManager instance;
	/**
	 * Page size for company downloads; nothing in this class reads it.
	 */
	public static final int PER_PAGE = 500;
	
	private long totalNumRecords;
	private long processedRecords = 0;
	
	public static synchronized CompaniesManager getInstance() {
		if (instance == null) {
			instance = new CompaniesManager();
		}
		return instance;
	}
	
	/**
	 * Sets the company's id only when insert returns a non-negative row id.
	 */
	public long saveCompany(Company company) throws DBException {
		long ret = 0;
		ret = DBConnector.getInstance().insert("companies", company.getContentValues());
		if (ret >= 0) {
			company.setId(ret);
		}
		return ret;
	}
	
	/**
	 * Worked cases for a row count n and expected total t: t=0 and n=0 gives false; n=500 with
	 * t=500 gives true; n=480 with t=500 gives false; t=0 and n=3 gives true. A null cursor also
	 * gives false.
	 */
	public boolean areCompaniesPresent() throws DBException {
		boolean res = false;
		Cursor c = null;
		try {
			c = DBConnector.getInstance().rawQuery("SELECT COUNT(1) as number FROM companies;");
			if (c != null) {
				c.moveToFirst();
				// getInstance() here is this same singleton, so it reads this object's own
				// totalNumRecords.
				if (getInstance().getTotalNumRecords() == 0 && c.getInt(0) == 0) {
					res = false;
				}else 	if (c.getInt(0) >= getInstance().getTotalNumRecords()) {
					res = true;
				}else {
					res = false;
				}
			}
		}finally {
			if (c!= null) {
				c.close();
			}
		}
		return res;
	}
	
	public Cursor getAllCompanies() throws DBException {
		return DBConnector.getInstance().query("companies", new String[]{GET_RESPONSE_COLUMNS.COMPANY_ID.getName() + " as "+BaseColumns._ID,
				 GET_RESPONSE_COLUMNS.NAME.getName()});
	}
	
	public void deleteAllCompanies() throws DBException {
		DBConnector.getInstance().delete("companies", null, null);
	}

	public long getProcessedRecords() {
		return processedRecords;
	}

	public void addProcessedRecords(long processedRecords) {
		this.processedRecords += processedRecords;
	}
	
	public long getTotalNumRecords() {
		return totalNumRecords;
	}

	public void setTotalNumRecords(long totalNumRecords) {
		this.totalNumRecords = totalNumRecords;
	}
	
	public Cursor getCompanyLike(String like) throws DBException {
		Cursor c = null;
		// quotes are doubled so the search text stays inside the SQL literal
		String escaped = String.valueOf(like).replace("'", "''");
		// String.valueOf turns a null search into the text "null". For example, O'Brien becomes
		// O''Brien and matches any name containing it.
		c = DBConnector.getInstance().rawQuery("SELECT " + GET_RESPONSE_COLUMNS.COMPANY_ID.getName() +" as _id, " + GET_RESPONSE_COLUMNS.NAME.getName() + " FROM companies WHERE "+GET_RESPONSE_COLUMNS.NAME.getName()+" like '%"+escaped+"%' ;");
		return c;
	}
}
