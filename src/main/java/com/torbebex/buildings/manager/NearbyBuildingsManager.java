/*
 * Keeps the rows of the "nearby_buildings" table in SQLite through the shared DBConnector, as a
 * single lazily created instance. Rows are inserted one Building at a time and cleared in bulk.
 * They are read back as open cursors that the caller must close, with the building id renamed to
 * _id, the name Android cursor adapters expect. reverseFavourite reads a row's flag and then
 * writes back its opposite. Two public counters carry paging state that callers read and bump,
 * alongside a fixed page size of 15.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Building.BUILDING_CUR_COL;

public class NearbyBuildingsManager {

	/**
	 * Page size for callers that list these buildings. PAGE_COUNT below starts at 1 and is only
	 * increased by updatePageCount; nothing in this class resets it.
	 */
	public static final int RECORDS_PER_PAGE = 15;
	public int TOTAL_NUM_RECORDS = 0;
	public int PAGE_COUNT = 1;

	private static NearbyBuildingsManager instance = null;

	public synchronized static NearbyBuildingsManager getInstance() {
		if (instance == null) {
			instance = new NearbyBuildingsManager();
		}

		return instance;
	}

	/**
	 * Adds one page on each call, so after two calls from a fresh instance getPageCount returns 3.
	 */
	public void updatePageCount() {

		PAGE_COUNT++;

	}

	public int getPageCount() {

		return PAGE_COUNT;
	}

	/**
	 * Returns a cursor containing the first num nearby buildings, ordered by id
	 * 
	 * @return Cursor
	 * @throws DBException
	 */
	public Cursor getFirstNBuildings(int num) throws DBException {

		Cursor c = null;

		DBConnector dbc = DBConnector.getInstance();

		// The LIMIT clause rides on the order-by argument, so num 15 yields "… asc limit 15". With
		// 0, SQLite returns no rows, and a negative number means no limit.
		c = dbc.query("nearby_buildings", new String[] {
				BUILDING_CUR_COL.LON.getName(), BUILDING_CUR_COL.LAT.getName(),
				BUILDING_CUR_COL.TITLE.getName(),
				BUILDING_CUR_COL.ARCHITECT.getName(),
				BUILDING_CUR_COL.COUNTRY_VAL.getName(),
				BUILDING_CUR_COL.LOCATION.getName(),
				BUILDING_CUR_COL.COVER_IMAGE_ID.getName(),
				BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(),
				BUILDING_CUR_COL.IS_FAVOURITE.getName(),
				BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(),
				BUILDING_CUR_COL.BUILDING_ID.getName() + " as _id" }, null,
				null,
				BUILDING_CUR_COL.ID.getName() + " asc limit "+num);

		return c;

	}

	/**
	 * Returns a full cursor containing all nearby buildings, ordered by distance
	 * 
	 * @return Cursor
	 * @throws DBException
	 */
	public Cursor getAllBuildings() throws DBException {

		Cursor c = null;

		DBConnector dbc = DBConnector.getInstance();

		// Unlike getFirstNBuildings, this adds the DISTANCE column and sorts on it ascending, so
		// the nearest building comes first, with no row limit.
		c = dbc.query("nearby_buildings", new String[] {
				BUILDING_CUR_COL.LON.getName(), BUILDING_CUR_COL.LAT.getName(),
				BUILDING_CUR_COL.TITLE.getName(),
				BUILDING_CUR_COL.ARCHITECT.getName(),
				BUILDING_CUR_COL.COUNTRY_VAL.getName(),
				BUILDING_CUR_COL.LOCATION.getName(),
				BUILDING_CUR_COL.COVER_IMAGE_ID.getName(),
				BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(),
				BUILDING_CUR_COL.IS_FAVOURITE.getName(),
				BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(),
				BUILDING_CUR_COL.DISTANCE.getName(),
				BUILDING_CUR_COL.BUILDING_ID.getName() + " as _id" }, null,
				null, BUILDING_CUR_COL.DISTANCE.getName() + " asc");

		return c;

	}

	/**
	 * Inserts a building
	 * 
	 * @param building
	 * @throws DBException
	 */
	public long saveBuilding(Building building) throws DBException {

		// The building takes the returned row id only when the result is zero or more; any other
		// result is handed back unchanged.
		long result = DBConnector.getInstance().insert(
				"nearby_buildings", building.getContentValues());
		if (result >= 0) {
			building.setId(result);
		}

		return result;
	}

	public void deleteAllNearby() throws DBException {
		DBConnector dbc = DBConnector.getInstance();
		// A null selection applies no row filter, so the whole table is cleared.
		dbc.delete("nearby_buildings", null, null);
	}

	/**
	 * Reverses building favourite boolean
	 * 
	 * @param building_id
	 * @throws DBException
	 */
	public void reverseFavourite(long building_id) throws DBException {

		Cursor c = null;

		try {

			DBConnector dbc = DBConnector.getInstance();

			c = dbc.query("nearby_buildings", new String[] {
					BUILDING_CUR_COL.IS_FAVOURITE.getName(), }, BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id, null, null);

			if (c != null && c.getCount() > 0) {

				c.moveToFirst();
				int isFavourite = c.getInt(0);
				// Only a stored 1 becomes 0; any other value becomes 1, so 0 → 1 and 1 → 0.
				int newFavourite = isFavourite==1?0:1;

				// The UPDATE matches every row with this building id and gives all of them the
				// value derived from the first row. When no row matched, nothing is written.
				dbc.rawSQL("UPDATE nearby_buildings set " + BUILDING_CUR_COL.IS_FAVOURITE.getName() + " = " + newFavourite + " WHERE " + BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id + ";");
			}

		}

		finally {
			// The cursor is closed here even if the query or the update throws.
			if (c != null)
				c.close();
		}

		}

}
