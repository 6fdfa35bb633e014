/*
 * Models one autocomplete entry that is read from a JSON record and stored in a local SQLite
 * table. The JSON keys double as the table's column names, so the constructor and getContentValues
 * use the same enum to move an entry from a response into a row.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;

import org.json.JSONObject;

public class Autocomplete {
	
	//	Definition of SQL constants
	public static final String SQL_TABLE_NAME        = "autocomplete";
	/**
	 * id is the primary key, so inserting two entries with the same id conflicts in SQLite.
	 */
	public static final String SQL_CREATETE_TABLE = 
		"CREATE TABLE "+SQL_TABLE_NAME+"( "+
			GET_RESPONSE_COLUMNS.ARCHITECT_ID.getName()         + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			GET_RESPONSE_COLUMNS.ARCHITECT_TYPE.getName()       + " nvarchar(40), "+
			GET_RESPONSE_COLUMNS.TITLE.getName()                + " nvarchar(50) "+
		"); ";


	private long   	architectId;
	private String  architectType;
	private String  title;

	/**
	 * Missing keys do not throw: optInt yields 0 and optString an empty string, so an absent id
	 * becomes 0.
	 */
	public Autocomplete(JSONObject record) {

		architectId   = record.optInt(GET_RESPONSE_COLUMNS.ARCHITECT_ID.getName());
		architectType = record.optString(GET_RESPONSE_COLUMNS.ARCHITECT_TYPE.getName());
		title         = record.optString(GET_RESPONSE_COLUMNS.TITLE.getName());

	}

	/**
	 * The id is put into the AUTOINCREMENT primary-key column, so on insert the row id equals the
	 * response id instead of one SQLite picks.
	 */
	public ContentValues    getContentValues() {

		ContentValues      values   = new ContentValues();
		
		values.put(GET_RESPONSE_COLUMNS.ARCHITECT_ID.getName(),   architectId);
		values.put(GET_RESPONSE_COLUMNS.ARCHITECT_TYPE.getName(), architectType);
		values.put(GET_RESPONSE_COLUMNS.TITLE.getName(),          title);
		 
		return values;
	}

	public long getArchitectId() {
    	return architectId;
    }

	public void setArchitectId(long architectId) {
    	this.architectId = architectId;
    }

	public String getArchitectType() {
    	return architectType;
    }

	public void setArchitectType(String architectType) {
    	this.architectType = architectType;
    }

	public String getTitle() {
    	return title;
    }

	public void setTitle(String title) {
    	this.title = title;
    }

	public enum GET_REQUEST_COLUMNS {

		PAGE		   ("page"),
		PER_PAGE 	   ("per_page"),
		TITLE	  	   ("title");

		private String name;
		
		GET_REQUEST_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum

	/**
	 * result and count are not read here; id, type and title are read from each record and name
	 * the table columns.
	 */
	public enum GET_RESPONSE_COLUMNS {

		RESULT		   ("result"),
		COUNT  	   	   ("count"),
		ARCHITECT_ID   ("id"),
		ARCHITECT_TYPE ("type"),
		TITLE	  	   ("title");

		private String name;
		
		GET_RESPONSE_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum
}
