/*
 * Wraps the shared DBConnector with building reads and writes across several tables. The main
 * tables are buildings, whose rows carry a request URL and a record state, a separate
 * buildings_search table, and buildings_matrix, which holds typed value rows keyed by building id.
 * Copies of a building in the favourite, featured, nearby and waf_inside tables are updated
 * together when its location or address changes. Methods that return a Cursor leave it open for
 * the caller to close; methods that build a Building or read values close their own cursor. The
 * single instance also holds paging counters and the last device Location, which are plain
 * in-memory state shared by every caller.
 */
package com.torbebex.buildings.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.db.DBSQLException;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.storage.BuildingsContentProvider;

public class BuildingsManager {

	private static BuildingsManager instance = null;

	/**
	 * Lazily creates the shared instance; synchronized so two threads asking at the same moment
	 * get the same object.
	 */
	public static synchronized BuildingsManager getInstance() {
		if (instance == null) {
			instance = new BuildingsManager();
		}
		return instance;
	}

	public static final int RECORDS_PER_PAGE = 15;
	
	/**
	 * Public mutable counters with no locking; in this class only PAGE_COUNT changes, through
	 * updatePageCount, and the page counts start at 1 while the totals start at 0.
	 */
	public int TOTAL_NUM_RECORDS;
	public int TOTAL_NUM_RECORDS_SEARCH;
	public int PAGE_COUNT = 1;
	public int PAGE_COUNT_SEARCH = 1;
	
	/**
	 * Matches on the _id row key, not on BUILDING_ID, and returns whatever DBConnector.update
	 * reports for that one row.
	 */
	public int setState(int state, long building_id) throws DBException {
		DBConnector dbc = DBConnector.getInstance();

		ContentValues values = new ContentValues();
		values.put(Building.BUILDING_CUR_COL.RECORD_STATE.getName(), state);

		return dbc.update("buildings", values, "_id = " + building_id, null);
	}

	/**
	 * Issues one separate update per id and sums the results; an empty array returns 0, and an
	 * exception partway through leaves the earlier ids already changed.
	 */
	public int setRecordsState(int state, long[] building_ids) throws DBException {
		int result = 0;

		for (long building_id : building_ids) {
			result += setState(state, building_id);
		}

		return result;
	}

	/**
	 * Same pattern as setState, but writes the transaction result column of the row with this _id.
	 */
	public int setTransactionResult(int trResult, long row_id) throws DBException {
		DBConnector dbc = DBConnector.getInstance();

		ContentValues values = new ContentValues();
		values.put(Building.BUILDING_CUR_COL.TRANSACTION_RESULT.getName(), trResult);

		return dbc
				.update("buildings", values, "_id = " + row_id, null);
	}

	public int setRecordsTransactionResult(int trResult, long[] row_ids) throws DBException {
		int result = 0;

		for (long id : row_ids) {
			result += setTransactionResult(trResult, id);
		}

		return result;
	}

	/**
	 * The Building gets the new row id only when the insert result is 0 or more; a negative result
	 * is returned as is and leaves the object's id unchanged.
	 */
	public long saveBuilding(Building building) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		long result = dbc.insert("buildings", building.getContentValues());

		if (result >= 0) {
			building.setId(result);
		}

		return result;

	}
	
	/**
	 * Same as saveBuilding but inserts into buildings_search, so the id written back comes from
	 * that table.
	 */
	public long saveSearchBuilding(Building building) throws DBException {
		
		DBConnector dbc = DBConnector.getInstance();

		long result = dbc.insert("buildings_search", building.getContentValues());

		if (result >= 0) {
			building.setId(result);
		}

		return result;
	}
	
	/**
	 * Matches on BUILDING_ID rather than _id, so every row in buildings with that building id
	 * receives the same values.
	 */
	public int updateBuilding(Building building) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc
				.update("buildings", building.getContentValues(), Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building.getBuilding_id(), null);

	}

	/**
	 * Builds the Building from the first row of the cursor; the finally block still closes the
	 * cursor if the query or the Building constructor throws.
	 */
	public Building getBuildingById(long id) throws DBException {
		Cursor c = null;
		try {
			DBConnector dbc = DBConnector.getInstance();

			c = dbc.query("buildings", Building.getCursorColumnsAsArray(), Building.BUILDING_CUR_COL.ID.getName() + " = " + id,
					null, null);

			c.moveToFirst();

			Building building = new Building(c);

			c.close();

			return building;

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * When several rows share the BUILDING_ID, only the first row returned is used, and no sort
	 * order is given.
	 */
	public Building getBuildingByBuildingId(long id) throws DBException {
		Cursor c = null;
		try {
			DBConnector dbc = DBConnector.getInstance();

			c = dbc.query("buildings", Building.getCursorColumnsAsArray(), Building.BUILDING_CUR_COL.BUILDING_ID.getName()
					+ " = " + id, null, null);

			c.moveToFirst();

			Building building = new Building(c);

			c.close();

			return building;

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns only this building's rows that are in STATE_FOR_DELETION; the caller owns the
	 * cursor.
	 */
	public Cursor getCursorBuildingByBuildingId(long id) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings", Building.getCursorColumnsAsArray(), Building.BUILDING_CUR_COL.BUILDING_ID.getName()
				+ " = " + id + " AND " + Building.BUILDING_CUR_COL.RECORD_STATE.getName() + " = '"
				+ BuildingsContentProvider.STATE_FOR_DELETION + "'", null, null);

	}
	
	/**
	 * Limits the match to one request URL, which is bound as a query argument rather than pasted
	 * into the SQL.
	 */
	public Cursor getCursorBuilding(String requestURL, long id) throws DBException {
		
		DBConnector dbc = DBConnector.getInstance();
		
		return dbc.query("buildings", Building.getCursorColumnsAsArray(), Building.BUILDING_CUR_COL.BUILDING_ID.getName()
				+ " = " + id + " and " + Building.BUILDING_CUR_COL.REQUEST_URL + " = ?", new String[] { requestURL }, null);
	}

	/**
	 * BUILDING_ID is aliased as _id, so Android cursor adapters, which need an _id column, use the
	 * building id as the row id; only rows in STATE_OK are returned.
	 */
	public Cursor getAllBuildings() throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings",
				new String[] { Building.BUILDING_CUR_COL.LON.getName(), Building.BUILDING_CUR_COL.LAT.getName(),
						Building.BUILDING_CUR_COL.TITLE.getName(), Building.BUILDING_CUR_COL.ARCHITECT.getName(),
						Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(), Building.BUILDING_CUR_COL.LOCATION.getName(), 
						Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(), 
						Building.BUILDING_CUR_COL.IS_FAVOURITE.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(),
						Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " as _id" }, Building.BUILDING_CUR_COL.RECORD_STATE.getName()
				+ " = '" + BuildingsContentProvider.STATE_OK + "'", null, null);

	}
	
	/**
	 * Uses the same projection and _id alias as getAllBuildings, but over buildings_search and
	 * with no filter.
	 */
	public Cursor getSearchedBuildings() throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings_search",
				new String[] { Building.BUILDING_CUR_COL.LON.getName(), Building.BUILDING_CUR_COL.LAT.getName(),
						Building.BUILDING_CUR_COL.TITLE.getName(), Building.BUILDING_CUR_COL.ARCHITECT.getName(),
						Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(), Building.BUILDING_CUR_COL.LOCATION.getName(), 
						Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(), 
						Building.BUILDING_CUR_COL.IS_FAVOURITE.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(),
						Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " as _id" }, null, null, null);

	}

	/**
	 * The limit is appended to the order-by text, so for example numberPerPage 15 gives an order
	 * clause of building id asc limit 15, which returns the lowest 15 building ids for that URL.
	 */
	public Cursor getFirstNBuildings(String requestURL, int numberPerPage) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings",
				new String[] { Building.BUILDING_CUR_COL.LON.getName(), Building.BUILDING_CUR_COL.LAT.getName(),
						Building.BUILDING_CUR_COL.TITLE.getName(), Building.BUILDING_CUR_COL.ARCHITECT.getName(),
						Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(), Building.BUILDING_CUR_COL.LOCATION.getName(),
						Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(), 
						Building.BUILDING_CUR_COL.IS_FAVOURITE.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(),
						Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " as _id" }, Building.BUILDING_CUR_COL.REQUEST_URL + " = ?", new String[] { requestURL },
						Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " asc limit " + numberPerPage); 
	}

	/**
	 * Same query as getFirstNBuildings without the limit, so it returns every row for the URL in
	 * ascending building id order.
	 */
	public Cursor getAllBuildingsForRequest(String requestURL) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings",
				new String[] { Building.BUILDING_CUR_COL.LON.getName(), Building.BUILDING_CUR_COL.LAT.getName(),
						Building.BUILDING_CUR_COL.TITLE.getName(), Building.BUILDING_CUR_COL.ARCHITECT.getName(),
						Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(), Building.BUILDING_CUR_COL.LOCATION.getName(), 
						Building.BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(), 
						Building.BUILDING_CUR_COL.IS_FAVOURITE.getName(), Building.BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(),
						Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " as _id" }, Building.BUILDING_CUR_COL.REQUEST_URL + " = ?", new String[] { requestURL },
						Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " asc " ); 
	}

	/**
	 * Two separate deletes that empty buildings and then all matrix rows; an exception on the
	 * second leaves the first already done.
	 */
	public void deleteAllBuildings() throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings", null, null);
		dbc.delete("buildings_matrix", null, null);

	}
	
	/**
	 * Empties only the search table; buildings_matrix is left as it is.
	 */
	public void deleteAllSearchBuildings() throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings_search", null, null);

	}
	
	/**
	 * Deletes only the buildings for this URL, but then calls the no-argument deleteMatrixValues,
	 * which removes matrix rows for every building.
	 */
	public void deleteAllBuildingsForRequest(String requestURL) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings", Building.BUILDING_CUR_COL.REQUEST_URL.getName() + " = ?", new String[] { requestURL });
		deleteMatrixValues();

	}

	/**
	 * Removes one building's rows in record state 5 (its profile copies) and that building's matrix
	 * rows, so a newly saved profile is the only one.
	 */
	public void deleteBuildingsForDeletion(long building_id) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings", Building.BUILDING_CUR_COL.RECORD_STATE.getName() + " = '"
				+ BuildingsContentProvider.STATE_FOR_DELETION + "' and " + Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " = ?", new String[] { String.valueOf(building_id) });
		deleteMatrixValues(building_id);

	}
	
	/**
	 * Reads the flag from the first matching row: 1 becomes 0 and any other value becomes 1, and
	 * the new value is then written to every row with this BUILDING_ID. With no matching row
	 * nothing is written.
	 */
	public void reverseFavourite(long building_id) throws DBException {
		Cursor c = null;
		try {

			DBConnector dbc = DBConnector.getInstance();

			c = dbc.query("buildings", new String[] { Building.BUILDING_CUR_COL.IS_FAVOURITE.getName() }, Building.BUILDING_CUR_COL.BUILDING_ID.getName()
					+ " = " + building_id, null, null);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				
				int newFavourite = c.getInt(0) == 1 ? 0 : 1; 
				
				dbc.rawSQL("UPDATE buildings set " + Building.BUILDING_CUR_COL.IS_FAVOURITE.getName()
						+ " = " + newFavourite + " WHERE " + Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id
						+ ";");
			}
			

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Sets the flag to 1 however it stood before, so calling it twice has the same effect as once.
	 */
	public void addToFavourite(long building_id) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.rawSQL("UPDATE buildings set " + Building.BUILDING_CUR_COL.IS_FAVOURITE.getName()
				+ " = 1 WHERE " + Building.BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id
				+ ";");
	}
	
	/**
	 * Writes the same lat/lon pair to four tables by BUILDING_ID; a table with no row for the
	 * building simply changes nothing.
	 */
	public void updateLocation(long building_id, float latitude, float longitude) throws DBException {
		
		DBConnector dbc = DBConnector.getInstance();
		
		ContentValues val = new ContentValues();
		
		val.put(Building.BUILDING_CUR_COL.LAT.getName(), latitude);
		val.put(Building.BUILDING_CUR_COL.LON.getName(), longitude);
		
		dbc.update("buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building_id, null);
		dbc.update("favourite_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building_id, null);
		dbc.update("featured_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building_id, null);
		dbc.update("nearby_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building_id, null);
	
	}
	
	/**
	 * Writes the building's address columns (country, town and location) into all five tables that
	 * keep copies of it, keyed by BUILDING_ID; the other columns stay as they are.
	 */
	public void updateAddress(Building building) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		ContentValues val = new ContentValues();
		val.put(Building.BUILDING_CUR_COL.COUNTRY_VAL.getName(), building.getCountryVal());
		val.put(Building.BUILDING_CUR_COL.COUNTRY_ID.getName(), building.getCountryId());
		val.put(Building.BUILDING_CUR_COL.LOCATION.getName(), building.getLocation());
		val.put(Building.BUILDING_CUR_COL.TOWN_VAL.getName(), building.getTownVal());
		val.put(Building.BUILDING_CUR_COL.TOWN_ID.getName(), building.getTownId());

		dbc.update("buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building.getBuilding_id(), null);
		dbc.update("favourite_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building.getBuilding_id(), null);
		dbc.update("featured_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building.getBuilding_id(), null);
		dbc.update("nearby_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building.getBuilding_id(), null);
		dbc.update("waf_inside_buildings", val, Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building.getBuilding_id(), null);
	}
	
	
	/**
	 * Increments with no upper bound, and nothing in this class resets it.
	 */
	public void updatePageCount(){
		PAGE_COUNT ++;
	}
	public int getPageCount(){
		return PAGE_COUNT;
	}
////////////////////////////////////////////////////////////MATRIX////////////////////////////////////////////////////////////
	public void addMatrixValue(long building_id, String type, String value, String subValue, long matrix_id)
			throws DBSQLException, DBException {

		// matrix_id is stored exactly as passed in, not generated, and the insert result is not
		// checked.
		ContentValues values = new ContentValues();

		values.put(Building.BUILDING_MATRIX_CUR_COL.MATRIX_ID.getName(), matrix_id);
		values.put(Building.BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName(), building_id);
		values.put(Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName(), type);
		values.put(Building.BUILDING_MATRIX_CUR_COL.MATRIX_VALUE.getName(), value);
		values.put(Building.BUILDING_MATRIX_CUR_COL.MATRIX_SUB_VALUE.getName(), subValue);

		DBConnector dbc = DBConnector.getInstance();

		dbc.insert("buildings_matrix", values);

	}

	/**
	 * The building id is concatenated into the SQL while the type is bound as an argument; the
	 * caller closes the returned cursor.
	 */
	public Cursor getMatrixValuesForType(String type, int building_id) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings_matrix", Building.getMatrixCursorColumnsAsArray(),
				Building.BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName() + " = " + building_id + " and "
						+ Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName() + " = ?", new String[] { type }, null);

	}

	/**
	 * Excludes the 'programme' type and orders by type, so rows of the same type come back next to
	 * each other.
	 */
	public Cursor getMatrixValues(int building_id) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		return dbc.query("buildings_matrix", Building.getMatrixCursorColumnsAsArray(),
				Building.BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName() + " = " + building_id + " and "
						+ Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName() + " != 'programme'", null,
				Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName());

	}

	/**
	 * Narrowest of the three overloads: removes only the rows of one type for one building.
	 */
	public void deleteMatrixValues(String type, long building_id) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings_matrix",
				Building.BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName() + " = " + building_id + " and "
						+ Building.BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName() + " = ?", new String[] { type });

	}

	/**
	 * Removes every matrix row of one building, whatever its type.
	 */
	public void deleteMatrixValues(long building_id) throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings_matrix", Building.BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName() + " = " + building_id, null);

	}

	/**
	 * Removes all matrix rows for every building.
	 */
	public void deleteMatrixValues() throws DBSQLException, DBException {

		DBConnector dbc = DBConnector.getInstance();

		dbc.delete("buildings_matrix", null, null);

	}
	
	/**
	 * Returns {latitude, longitude} from the first matching row, or {0, 0} when no row matches.
	 */
	public float[] getBuildingCoordinates(int building_id) throws DBException {
		float[] result = new float[2];
		
		DBConnector dbc = DBConnector.getInstance();
		Cursor c = dbc.query("buildings", new String[] { Building.BUILDING_CUR_COL.LAT.getName(), Building.BUILDING_CUR_COL.LON.getName() }, Building.BUILDING_CUR_COL.BUILDING_ID.getName()
				+ " = " + building_id, null, null);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			
			result[0] = c.getFloat(c.getColumnIndex(Building.BUILDING_CUR_COL.LAT.getName()));
			result[1] = c.getFloat(c.getColumnIndex(Building.BUILDING_CUR_COL.LON.getName()));
		}
		if (c != null) {
			c.close();
		}
		
		return result;
	}
	
	/**
	 * In-memory only and null until setLastLocation is first called.
	 */
	private Location lastLocation = null;
	
	public Location getLastLocation(){
		return lastLocation;
	}
	
	/**
	 * The location must be non-null, because its coordinates are read for the log line before it
	 * is stored.
	 */
	public void setLastLocation(Location location){
		Log.e("COLLECTION", "Building MAnager: setLastLocation. Lat = " + location.getLatitude() + " Lon = " + location.getLongitude());
		lastLocation = location;
	}

}
