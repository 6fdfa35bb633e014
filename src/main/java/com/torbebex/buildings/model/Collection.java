/*
 * Represents one collection both as a row of the local collections table and as a JSON record from
 * a response. Objects come from four constructors: field values, a JSON record, a Cursor row or
 * ContentValues. getContentValues and the ContentValues constructor round-trip every field except
 * the row id. COLLECTION_CUR_COL names the columns shared by the table SQL, the Cursor reads and
 * getCursorColumnsAsArray; the other enums hold request and response keys.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Collection {

	/**
	 * Drops the table, then deletes its sqlite_sequence row, so a recreated table counts _id again
	 * from 1.
	 */
	public final static String[] SQLS_CLEANUP     = { "DROP TABLE IF EXISTS "+Collection.SQL_TABLE_NAME,
	                                                 "DELETE FROM sqlite_sequence WHERE name='"+Collection.SQL_TABLE_NAME+"'" };
	public static final String   SQL_TABLE_NAME = "collections";
	public static final String   SQL_CREATETE_TABLE = 
		"CREATE TABLE "+SQL_TABLE_NAME+"( "+
			COLLECTION_CUR_COL.RECORD_STATE.getName() 	              + " tinyint, "+
			COLLECTION_CUR_COL.ID.getName()                           + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
			COLLECTION_CUR_COL.TRANSACTION_RESULT.getName()           + " tinyint, "+
			COLLECTION_CUR_COL.RECORD_CREATION_TIMESTAMP.getName()    + " datetime, "+
			COLLECTION_CUR_COL.REQUEST_URL.getName()                  + " nvarchar(150), "+
			COLLECTION_CUR_COL.COLLECTION_ID.getName()                + " long, "+
			COLLECTION_CUR_COL.BUILDINGS_COUNT.getName()              + " int, "+
			COLLECTION_CUR_COL.COLLECTION_TITLE.getName()             + " nvarchar(70), "+
			COLLECTION_CUR_COL.IS_COLLECTION_ACTIVE.getName()         + " int);";

	/**
	 * record_state and transaction_result are plain ints whose meaning is not fixed in this class.
	 */
	private int     record_state;
	private int     transaction_result;
	private String  record_creation_timestamp;
	private String  request_url;
	private long     collection_id;
	private int     buildings_count;
	private String  collection_title;
	private boolean is_coll_active;
	/**
	 * Local row key from _id; only the Cursor constructor and setId set it, and getContentValues
	 * leaves it out.
	 */
	private long     id;
	
	public Collection(int record_state, int transaction_result, String record_creation_timestamp, String request_url,
			long collection_id, int buildings_count, String collection_title, boolean is_coll_active) {
		this.record_state = record_state;
		this.transaction_result = transaction_result;
		this.record_creation_timestamp = record_creation_timestamp;
		this.request_url = request_url;
		this.collection_id = collection_id;
		this.buildings_count = buildings_count;
		this.collection_title = collection_title;
		this.is_coll_active = is_coll_active;
	}//contructor

	/**
	 * Fills only four fields; the other ints and id stay 0, and the timestamp and URL stay null.
	 * is_active must equal 1, so 0 or 2 both give false.
	 */
	public Collection(JSONObject record) {

		this.collection_id    = record.optLong(GET_RESPONSE_COLUMNS.COLLECTION_ID.getName());
		this.buildings_count  = record.optInt(GET_RESPONSE_COLUMNS.BUILDINGS_COUNT.getName());
		this.collection_title = record.optString(GET_RESPONSE_COLUMNS.COLLECTION_TITLE.getName());
		this.is_coll_active   = (record.optInt(GET_RESPONSE_COLUMNS.IS_COLLECTION_ACTIVE.getName())==1);

	}//contructor

	/**
	 * Reads all nine columns by name, so the query should project them, e.g. via
	 * getCursorColumnsAsArray. Any non-zero is_active counts here, so a stored 2 reads as true.
	 */
	public Collection(Cursor c) {
		this.id       		            = c.getLong(c.getColumnIndex(COLLECTION_CUR_COL.ID.getName()));
		this.record_state    			= c.getInt(c.getColumnIndex(COLLECTION_CUR_COL.RECORD_STATE.getName()));
		this.transaction_result       	= c.getInt(c.getColumnIndex(COLLECTION_CUR_COL.TRANSACTION_RESULT.getName()));
		this.record_creation_timestamp  = c.getString(c.getColumnIndex(COLLECTION_CUR_COL.RECORD_CREATION_TIMESTAMP.getName()));
		this.request_url         		= c.getString(c.getColumnIndex(COLLECTION_CUR_COL.REQUEST_URL.getName()));
		this.collection_id          	= c.getLong(c.getColumnIndex(COLLECTION_CUR_COL.COLLECTION_ID.getName()));
		this.buildings_count   			= c.getInt(c.getColumnIndex(COLLECTION_CUR_COL.BUILDINGS_COUNT.getName()));
		this.collection_title   		= c.getString(c.getColumnIndex(COLLECTION_CUR_COL.COLLECTION_TITLE.getName()));
		this.is_coll_active   			= (c.getInt(c.getColumnIndex(COLLECTION_CUR_COL.IS_COLLECTION_ACTIVE.getName()))!=0);
	}

	/**
	 * Expects every key getContentValues writes; _id is not among them, so id stays 0. The Integer
	 * and Long results are unboxed, so an absent or null key throws a NullPointerException.
	 */
	public Collection(ContentValues c){
		this.record_state    			= c.getAsInteger(COLLECTION_CUR_COL.RECORD_STATE.getName());
		this.transaction_result       	= c.getAsInteger(COLLECTION_CUR_COL.TRANSACTION_RESULT.getName());
		this.record_creation_timestamp  = c.getAsString(COLLECTION_CUR_COL.RECORD_CREATION_TIMESTAMP.getName());
		this.request_url         		= c.getAsString(COLLECTION_CUR_COL.REQUEST_URL.getName());
		this.collection_id          	= c.getAsLong(COLLECTION_CUR_COL.COLLECTION_ID.getName());
		this.buildings_count   			= c.getAsInteger(COLLECTION_CUR_COL.BUILDINGS_COUNT.getName());
		this.collection_title   		= c.getAsString(COLLECTION_CUR_COL.COLLECTION_TITLE.getName());
		this.is_coll_active   			= (c.getAsInteger(COLLECTION_CUR_COL.IS_COLLECTION_ACTIVE.getName())!=0);
	}

	/**
	 * Omits id so SQLite assigns _id on insert; the boolean is stored as 1 or 0.
	 */
	public ContentValues    getContentValues() {
		
		ContentValues  values   = new ContentValues();
		
		values.put(COLLECTION_CUR_COL.RECORD_STATE.getName(),    		   record_state);
		values.put(COLLECTION_CUR_COL.TRANSACTION_RESULT.getName(),        transaction_result);
		values.put(COLLECTION_CUR_COL.RECORD_CREATION_TIMESTAMP.getName(), record_creation_timestamp);
		values.put(COLLECTION_CUR_COL.REQUEST_URL.getName(),               request_url);
		values.put(COLLECTION_CUR_COL.COLLECTION_ID.getName(),             collection_id);
		values.put(COLLECTION_CUR_COL.BUILDINGS_COUNT.getName(),           buildings_count);
		values.put(COLLECTION_CUR_COL.COLLECTION_TITLE.getName(),          collection_title);
		values.put(COLLECTION_CUR_COL.IS_COLLECTION_ACTIVE.getName(),      is_coll_active ? 1 : 0);
	
		return values;
	}


	/**
	 * Names follow enum declaration order, record_state then _id and so on, so a new constant
	 * joins the projection automatically.
	 */
	public static String[] getCursorColumnsAsArray() {
		
		
		String[] result = new String[COLLECTION_CUR_COL.values().length];
		int i = 0;
		for(COLLECTION_CUR_COL column:COLLECTION_CUR_COL.values()) 
			result[i++] = column.getName(); 
			
		return result;
	}

	public long getId() {
	    return id;
    }

	public void setId(long id) {
	    this.id = id;
    }

	public int getRecord_state() {
    	return record_state;
    }

	public void setRecord_state(int record_state) {
    	this.record_state = record_state;
    }

	public int getTransaction_result() {
    	return transaction_result;
    }

	public void setTransaction_result(int transaction_result) {
    	this.transaction_result = transaction_result;
    }

	public String getRecord_creation_timestamp() {
    	return record_creation_timestamp;
    }

	public void setRecord_creation_timestamp(String record_creation_timestamp) {
    	this.record_creation_timestamp = record_creation_timestamp;
    }

	public String getRequest_url() {
    	return request_url;
    }

	public void setRequest_url(String request_url) {
    	this.request_url = request_url;
    }

	public long getCollection_id() {
    	return collection_id;
    }

	public void setCollection_id(long collection_id) {
    	this.collection_id = collection_id;
    }

	public int getBuildings_count() {
    	return buildings_count;
    }

	public void setBuildings_count(int buildings_count) {
    	this.buildings_count = buildings_count;
    }

	public String getCollection_title() {
    	return collection_title;
    }

	public void setCollection_title(String collection_title) {
    	this.collection_title = collection_title;
    }
	
	public boolean isIs_coll_active() {
    	return is_coll_active;
    }
	public void setIs_coll_active(boolean is_coll_active) {
    	this.is_coll_active = is_coll_active;
    }

	/**
	 * Unlike the Autocomplete keys, paging here uses perPage.
	 */
	public enum GET_REQUEST_COLUMNS {

		KEYWORDS     ("keywords"),
		PAGE   	     ("page"),
		PERPAGE      ("perPage"),
		OPT_BUILDINGS("options[buildings]");

		private String name;
		
		GET_REQUEST_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum

	public enum POST_REQUEST_COLUMNS {

		COLLECTION_ID       ("id"),
		COLLECTION_TITLE    ("title"),
		IS_COLLECTION_ACTIVE("is_active"),
		BUILDING_ID         ("building_id");

		private String name;
		
		POST_REQUEST_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum

	/**
	 * result, total and buildings are not read here; the JSON constructor reads the other four.
	 */
	public enum GET_RESPONSE_COLUMNS {

		RESULT		       ("result"),
		TOTAL              ("total"),
		BUILDINGS_COUNT    ("buildings_count"),
		BUILDINGS          ("buildings"),
		COLLECTION_ID      ("id"),
		COLLECTION_TITLE   ("title"),
		IS_COLLECTION_ACTIVE("is_active");

		private String name;
		
		GET_RESPONSE_COLUMNS(String val){name = val;}
		
		public String getName(){return name;}
	}//enum

	/**
	 * ID maps to _id, the row key, while COLLECTION_ID maps to id, the response value; the table
	 * holds both.
	 */
	public enum COLLECTION_CUR_COL {

		RECORD_STATE			         ("record_state"),
		ID			                     ("_id"),
		TRANSACTION_RESULT			     ("operation_result"),
		RECORD_CREATION_TIMESTAMP		 ("creation_timestamp"),
		REQUEST_URL			             ("request_url"),
		BUILDINGS_COUNT                  ("buildings_count"),
		COLLECTION_ID                    ("id"),
		COLLECTION_TITLE                 ("title"),
		IS_COLLECTION_ACTIVE			 ("is_active");

		private String name;
		
		COLLECTION_CUR_COL(String val){name = val;}
		
		public String getName(){return name;}
	}//enum
}
