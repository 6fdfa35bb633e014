package com.torbebex.buildings.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.torbebex.buildings.model.Autocomplete;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Collection;
import com.torbebex.buildings.model.Comment;
import com.torbebex.buildings.model.Company;
import com.torbebex.buildings.model.DataField;
import com.torbebex.buildings.model.DataValue;
import com.torbebex.buildings.model.MapBuilding;
import com.torbebex.buildings.model.Material;
import com.torbebex.buildings.model.Media;
import com.torbebex.buildings.model.People;
import com.torbebex.buildings.model.Programme;
import com.torbebex.buildings.model.Status;

import java.util.Map;

/** API for working with the Database. Responsible for:
 *   * Creation and Upgrade of the Database
 *   * Management of connections to Database, wrapping all possible exceptions
 *     in an easy-to-handle exception DBException 
 *
 */
public class DBConnector extends SQLiteOpenHelper { 

	/** Log tag. */
	private static final String TAG =
			DBConnector.class.getSimpleName();
	
	/** Default database name. */
	private static final String DATABASE_NAME = "TorbeBex.db";
	
	/** Attribute for each database entry describing the state of the 
	 * entry concerning synchronization between app and server. */
	public static final String DB_COLUMN_STATE = "record_state";
	
	/** The name of the operation result column. */
	public static final String DB_COLUMN_RESULT = "operation_result";
	
	/** The name of the ID column. */
	public static final String DB_COLUMN_ID = "_id";

	 /** The timestamp when the record was first created on the device. */
	public static final String DB_RECORD_CREATION_TIME = "creation_timestamp";

	/** The database version number. Once changed, it will automatically trigger 
	 * the database update method {@link DBConnector#onUpgrade(SQLiteDatabase, int, int)}. */
	private static final int DB_VERSION = 2;  
	
	/** The singleton. */
	private static DBConnector instance = null;
	
	/** The database. */
	private SQLiteDatabase sqlite;
	
	/**
	 * This doubles single quotes for use inside an SQL string literal, so "it's" becomes "it''s".
	 * It does not add the surrounding quotes, and a null argument throws.
	 */
	public static String escapeQuotes(final String s) {return s.replace("'", "''");}
	
	/** Opens the database connection
	 * @throws DBException */
	private void openDataBase() throws DBException {
		try {
			// The first call may run onCreate or onUpgrade before returning. SQLiteException is
			// rewrapped as DBException.
			this.sqlite = this.getWritableDatabase();
		} catch (SQLiteException e) {
			throw new DBException(e);
		}
	}
	
	/** Closes the database connection
	 * @throws DBException */
	private void closeDataBase() throws DBException {
		// Closing twice is an error, not a no-op.
		if (this.sqlite == null || !this.sqlite.isOpen()) 
			throw new DBException("Attempt to call closeDataBase() on closed database");
		try { 
			this.sqlite.close();
		} catch (SQLiteException e) {
			throw new DBException(e);
		} finally {
			// The handle is cleared even when close fails, so later calls through sqlite throw
			// NullPointerException instead of using a half-closed database.
			this.sqlite = null;
		}
	}
	
	/** Create a helper object to create, open, and/or manage a database.
	 * This method always returns very quickly.  The database is not actually
	 * created or opened until one of 
	 * {@link #getWritableDatabase} or
	 * {@link #getReadableDatabase} is called.
	 * 
	 * @param context to use to open or create the database
	 * @throws DBException 
	 */
	private DBConnector(Context context) throws DBException {
		// referring to DATABASE with version
		super(context, DATABASE_NAME, null, DB_VERSION); 
	}

	/** Initializes the database connection */
	public static synchronized void initialize(final Context ctx) throws DBException {
		// Only the first call that opens the database sets the singleton. Later calls are
		// ignored, even with a different context; after a failed open the next call tries again.
		if (instance == null) {
			DBConnector connector = new DBConnector (ctx);
			connector.openDataBase();
			instance = connector;
			Log.i(DBConnector.class.getSimpleName(), "Database initialized");
		}
	}
	
	/** Closes the database connection */
	public static void finish()	throws DBException {
		// If closeDataBase throws, instance is not cleared. Otherwise getInstance fails until
		// initialize runs again.
		if (instance != null) {
			instance.closeDataBase();
			instance = null;	
			Log.i(DBConnector.class.getSimpleName(), "Database finalized");
		}
	}
	
	/** Allows to execute a DDL or DML statement with parameters.
	 * In can also be used to call a Stored Procedure or execute schema 
	 * related queries.
	 * @param sql SQL statement to be executed
	 * @param bindArgs List of parameters ("?" in SQL)
	 * @throws DBSQLException When an SQLException occurred
	 */
	public synchronized void rawSQL(final String sql, Object[] bindArgs) throws DBSQLException {
		// Every public operation is synchronized on the singleton, so all threads share one
		// serialized connection.
		try {
			sqlite.execSQL(sql, bindArgs);	
		} catch (SQLException e) {
			throw new DBSQLException(e);
		}
	}
	
	/** Allows to execute a DDL or DML statement without parameters.
	 * In can also be used to call a Stored Procedure or execute schema 
	 * related queries.
	 * @see DBConnector#rawSQL(String, Object[])
	 * @param sql SQL statement to be executed
	 * @throws DBSQLException when an SQLException occurred
	 */
	public synchronized void rawSQL(final String sql) throws DBSQLException {
		try {
			// An empty bind array is passed instead of null.
			sqlite.execSQL(sql, new Object[] {});
		} catch (SQLException e) {
			throw new DBSQLException(e);
		}
	}
	
	/** Allows to execute several DDL or DML statements.
	 * In can also be used to call a Stored Procedure or execute schema 
	 * related queries.
	 * @param sql SQL statements to be executed
	 * @throws DBSQLException when an SQLException occurred
	 */	
	public synchronized void rawSQL(final String[] sql) throws DBSQLException {		
		// Statements run one by one with no transaction. The first failure throws and leaves the
		// earlier statements applied.
		for (String s : sql) this.rawSQL(s);
	}
	
	/**
	 * Convenience method for updating rows in the database.
	 *
	 * @param table the table to update in
	 * @param values a map from column names to new column values. null is a
	 *            valid value that will be translated to NULL.
	 * @param whereClause the optional WHERE clause to apply when updating.
	 *            Passing null will update all rows.
	 * @param whereArgs You may include ?s in the where clause, which
	 *            will be replaced by the values from whereArgs. The values
	 *            will be bound as Strings.
	 * @return the number of rows affected
	 * @throws DBSQLException when an SQLException occurred
	 */
	public synchronized int update(final String table, final ContentValues values, 
			String whereClause, String[] whereArgs) throws DBSQLException {
		try {
			return sqlite.update(table, values, whereClause,whereArgs);
		} catch (SQLException e) {
			throw new DBSQLException(e);			
		}
	}
	
	/** 
	 * Convenience method for inserting a row into the database.
	 *
	 * @param table the table to insert the row into
	 * @param values this map contains the initial column values for the
	 *            row. The keys should be the column names and the values the
	 *            column values
     * @throws DBSQLException when an SQLException occurred
	 * @return the row ID of the newly inserted row, or -1 if an error occurred
	 */
	public synchronized long insert(final String table, final ContentValues values) throws DBSQLException {
		try {
			// Insert errors usually return -1 instead of throwing, so callers must check the
			// result.
			return sqlite.insert(table, null, values);			
		} catch (SQLException e) {
			throw new DBSQLException(e);
		}
	}
	/** 
	 * Convenience method for deleting rows in the database.
	 *
	 * @param table the table to delete from
	 * @param selection the optional WHERE clause to apply when deleting.
	 *            Passing null will delete all rows.
	 * @param args You may include ?s in the where clause, which
	 *            will be replaced by the values from args. The values
	 *            will be bound as Strings.
	 * @return the number of rows affected if a whereClause is passed in, 0
	 *         otherwise. To remove all rows and get a count pass "1" as the
	 *         whereClause.
	 * @throws DBSQLException In case of an SQL-specific exception
	 */
	public synchronized long delete(final String table, String selection, String[] args) throws DBSQLException
	{
		try {
			return sqlite.delete(table, selection, args);				
		} catch (SQLException e) {
			throw new DBSQLException(e);
		}
	}
	
	/** 
	 * Query the given table.
	 * @param table The table name to compile the query against.
	 * @param columnNames A list of which columns to return. Passing null will
	 *            return all columns, which is discouraged to prevent reading
	 *            data from storage that isn't going to be used.
	 * @param selection A filter declaring which rows to return, formatted as an
	 *            SQL WHERE clause (excluding the WHERE itself). Passing null
	 *            will return all rows for the given table.
	 * @param selectionArgs You may include ?s in selection, which will be
	 *         replaced by the values from selectionArgs, in order that they
	 *         appear in the selection. The values will be bound as Strings.
	 * @param sortOrder How to order the rows, formatted as an SQL ORDER BY
	 *            clause (excluding the ORDER BY itself). Passing null will use
	 *            the default sort order, which may be unordered.
	 * @throws DBSQLException In case of an SQL-specific exception
	 */
	public synchronized Cursor query(String table, String[] columnNames, String selection,
	        String[] selectionArgs, String sortOrder) throws DBSQLException {
			try {
				// groupBy and having are always null here.
				return sqlite.query(table, columnNames, selection, selectionArgs, null, null, sortOrder);	
			} catch (SQLException e) {
				throw new DBSQLException(e);
			}
	}	
	/** 
	 * query the entire table, returning a Cursor over all rows.
	 * 
	 * @param table The table name to compile the query against.
	 * @param columnNames A list of which columns to return. Passing null will
	 *            return all columns, which is discouraged to prevent reading
	 *            data from storage that isn't going to be used.
	 * 
	 * @throws DBSQLException
	 */
    public synchronized Cursor query(String table, String[] columnNames) throws DBSQLException {
        return query(table, columnNames, null, null, null);
    }
		
    /** Runs the provided SQL and returns a {@link android.database.Cursor Cursor} over the result set.
     * @param sql the SQL query to return
    */
	public synchronized Cursor rawQuery(String sql) throws DBSQLException
	{
		try {
			// There are no bind arguments, so values placed into sql must be escaped with escapeQuotes.
			return this.sqlite.rawQuery(sql, null);
		} catch (SQLException e) {
			throw new DBSQLException(e);
		}
	}
	
	/** Begins a transaction. */
	public synchronized void beginTransaction() throws DBSQLException {
		try {
			// Every begin must be paired with endTransaction. Without setTransactionSuccessful in
			// between, the work is rolled back.
			this.sqlite.beginTransaction();
		} catch (SQLException e) {
			throw new DBSQLException(e);
		}	
	}
	
	/** Ends a transaction. */
	public synchronized void endTransaction(){
		// This is not wrapped, so an SQLException reaches the caller unchecked.
		this.sqlite.endTransaction();
	}
	
	/** 
	 * This method declares the transaction successful such that when you call
	 * endTransaction it won't roll back the transaction.
	 */
	public synchronized void setTransactionSuccessful() throws DBSQLException {
		this.sqlite.setTransactionSuccessful();
	}
	
    /**
     * Runs the provided SQL with access to the projection map mechanism.
     * 
     * @param table the table to query
     * @param projectionMap the projection map. This is a mapping from visible alias to the projection. Ex. First_Name=[first_name+last_name]
     * @param projectionIn the user projection. This projectionIn must contain only columns from projectionMap.
     * @param selection
     * @param selectionArgs
     * @param sortOrder the sort order of result cursor
     * @return a cursor over the result set
     * @throws DBSQLException if there is a problem reading the database.
     */
    public synchronized Cursor queryWithProjectionMap(String table, Map<String, String> projectionMap, String[] projectionIn, 
    		String selection, String[] selectionArgs, String sortOrder) throws DBSQLException {
    	try {
    		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    		qb.setTables(table);
    		// Columns in projectionIn that the map does not contain make the query throw
    		// IllegalArgumentException.
    		qb.setProjectionMap(projectionMap); // This is the projection map from visible alias to full projection
            return qb.query(sqlite, projectionIn, selection, selectionArgs, null, null, sortOrder);	

    	} catch (SQLException e) {
    		throw new DBSQLException(e);
    	}
    }
    
	/** Returns the singleton.
	 * @throws DBException 
	 */
	public static synchronized DBConnector getInstance() throws DBException {
		// This throws until initialize has been called.
		if (instance != null)
			return instance;
		else 
			throw new DBException("initialize() must be called prior obtaining an instance");
	}	
	
	/** 
	 * called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Call sql create statements for all tables here...
		db.execSQL(Building.SQL_CREATETE_TABLE);
		// Each index is created right after its table. Index names must be unique across the whole
		// schema.
		db.execSQL("CREATE  INDEX idx_building_id ON buildings("+ Building.BUILDING_CUR_COL.BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(Building.SQL_CREATETE_TABLE_MATRIX);
		db.execSQL("CREATE  INDEX idx_matrix_building_id ON buildings_matrix("+ Building.BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(MapBuilding.SQL_CREATETE_TABLE);
		db.execSQL("CREATE  INDEX idx_mapbuilding_id ON map_buildings("+ MapBuilding.BUILDING_CUR_COL.BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(Comment.SQL_CREATETE_TABLE);
		db.execSQL("CREATE  INDEX idx_comment_building_id ON comments("+ Comment.GET_RESPONSE_COLUMNS.BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(Media.SQL_CREATETE_TABLE);
		db.execSQL("CREATE  INDEX idx_media_id ON media ("+ Media.GET_RESPONSE_COLUMNS.MEDIA_ID.getName() +" ASC)");
		db.execSQL("CREATE  INDEX idx_media_buildingid ON media (building_id ASC)");
		
		db.execSQL(Building.SQL_CREATETE_TABLE_FAVOURITES);
		db.execSQL("CREATE  INDEX idx_fav_building_id ON favourite_buildings("+ Building.BUILDING_CUR_COL.BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(Building.SQL_CREATETE_TABLE_FEATURED);
		db.execSQL("CREATE  INDEX idx_feat_building_id ON featured_buildings("+ Building.BUILDING_CUR_COL.BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(Building.SQL_CREATETE_TABLE_NEARBY);
		db.execSQL("CREATE  INDEX idx_nearby_building_id ON nearby_buildings("+ Building.BUILDING_CUR_COL.BUILDING_ID.getName() +" ASC)");

		db.execSQL(Building.SQL_CREATETE_TABLE_SEARCH);
		db.execSQL("CREATE  INDEX idx_search_building_id ON buildings_search("+ Building.BUILDING_CUR_COL.BUILDING_ID.getName() +" ASC)");
		
		db.execSQL(Collection.SQL_CREATETE_TABLE);		
		
		db.execSQL(Material.SQL_CREATETE_TABLE);
		
		db.execSQL(Company.SQL_CREATETE_TABLE);
		
		db.execSQL(Programme.SQL_CREATETE_TABLE);
		
		db.execSQL(Status.SQL_CREATETE_TABLE);
		
		db.execSQL(People.SQL_CREATETE_TABLE);
		
		db.execSQL(DataField.SQL_CREATETE_TABLE);
		
		db.execSQL(DataValue.SQL_CREATETE_TABLE);
		
		db.execSQL(Autocomplete.SQL_CREATETE_TABLE);
		
		db.execSQL(Building.SQL_CREATETE_TABLE_WAF_INSIDE);
		
	}	
	
	/** 
	 * Called when the database needs to be upgraded. The implementation should
	 * use this method to drop tables, add tables, or do anything else it needs to
	 * upgrade to the new schema version. The process to upgrade the database is
	 * to delete all current tables and re-create them.
	 * 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all locally stored data. Dropping a table also drops its
		// indexes.
		Log.w(TAG, "Upgrading database from version = <" + oldVersion + "> to version = <" + newVersion + ">");
		
		// Drop all applicable tables and call onCreate
		db.execSQL("DROP TABLE IF EXISTS constants");
		// Every table created in onCreate needs a drop here. Otherwise its CREATE INDEX, which
		// lacks IF NOT EXISTS, fails when onCreate runs again.
		db.execSQL("DROP TABLE IF EXISTS buildings");
		db.execSQL("DROP TABLE IF EXISTS buildings_matrix");
		db.execSQL("DROP TABLE IF EXISTS map_buildings");
		db.execSQL("DROP TABLE IF EXISTS comments");
		db.execSQL("DROP TABLE IF EXISTS media");
		db.execSQL("DROP TABLE IF EXISTS favourite_buildings");
		db.execSQL("DROP TABLE IF EXISTS featured_buildings");
		db.execSQL("DROP TABLE IF EXISTS nearby_buildings");
		db.execSQL("DROP TABLE IF EXISTS buildings_search");
		db.execSQL("DROP TABLE IF EXISTS collections");
		db.execSQL("DROP TABLE IF EXISTS materials");
		db.execSQL("DROP TABLE IF EXISTS companies");
		db.execSQL("DROP TABLE IF EXISTS programmes");
		db.execSQL("DROP TABLE IF EXISTS statuses");
		db.execSQL("DROP TABLE IF EXISTS people");
		db.execSQL("DROP TABLE IF EXISTS data_fields");
		db.execSQL("DROP TABLE IF EXISTS data_values");
		db.execSQL("DROP TABLE IF EXISTS autocomplete");
		db.execSQL("DROP TABLE IF EXISTS waf_inside_buildings");
		// onCreate is rerun on the emptied database to rebuild the current schema.
		onCreate(db);
	}
}
