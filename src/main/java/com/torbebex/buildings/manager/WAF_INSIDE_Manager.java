/*
 * Works the same way as the nearby manager, but on the "waf_inside_buildings" table, through one
 * lazily created instance. It inserts buildings, reads a full Building by its building id, and
 * returns an unordered cursor with the id renamed to _id. It can clear the table. For favourites,
 * reverseFavourite flips the flag, while addToFavourite forces it to 1 without reading it first.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.db.DBSQLException;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Building.BUILDING_CUR_COL;

public class WAF_INSIDE_Manager {

	public static final int RECORDS_PER_PAGE = 15;
	public int TOTAL_NUM_RECORDS = 0;
	public int PAGE_COUNT = 1;

	private static WAF_INSIDE_Manager instance = null;

	public synchronized static WAF_INSIDE_Manager getInstance() {
		if (instance == null) {
			instance = new WAF_INSIDE_Manager();
		}

		return instance;
	}

	/**
	 * Inserts a building
	 * 
	 * @param building
	 * @throws DBException
	 */
	public long saveBuilding(Building building) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		long result = dbc.insert(
				"waf_inside_buildings", building.getContentValues());
		// The building takes the row id only when the insert returned zero or more.
		if (result >= 0) {
			building.setId(result);
		}

		return result;
	}

	
	/**
	 * Gets building from DB
	 * 
	 * @param id
	 * @return the building
	 * @throws DBException
	 */
	public Building getBuildingByBuildingId(long id) throws DBException {

		Cursor c = null;
		Building building;

		try {

			DBConnector dbc = DBConnector.getInstance();

			// All columns from Building.getCursorColumnsAsArray are requested, so the Building
			// constructor can read its full state from the cursor.
			c = dbc.query("waf_inside_buildings",
					Building.getCursorColumnsAsArray(), BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + id, null, null);

			c.moveToFirst();
			// The constructor reads the row at the cursor's current position, which is the first
			// matching row.
			building = new Building(c);
			c.close();

		}

		finally {
			// This covers the case where moveToFirst or the constructor throws before the explicit
			// close above.
			if (c != null)
				c.close();
		}

		return building;

	}

	/**
	 * Returns a full cursor containing all buildings in the table
	 * 
	 * @return Cursor
	 * @throws DBException
	 */
	public Cursor getAllBuildings() throws DBException {

		Cursor c = null;

		DBConnector dbc = DBConnector.getInstance();

		// No order-by is given, so rows come back in whatever order SQLite returns.
		c = dbc.query("waf_inside_buildings", new String[] {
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
				null, null);

		return c;

	}

	public void deleteAllBuildings() throws DBException {
		DBConnector dbc = DBConnector.getInstance();
		// A null selection deletes every row of the table.
		dbc.delete("waf_inside_buildings", null, null);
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

			c = dbc.query("waf_inside_buildings", new String[] {
					BUILDING_CUR_COL.IS_FAVOURITE.getName(), }, BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id, null, null);

			if (c != null && c.getCount() > 0) {

				c.moveToFirst();
				int isFavourite = c.getInt(0);
				// Only a stored 1 becomes 0; anything else becomes 1.
				int newFavourite = isFavourite==1?0:1;

				// Every row with this building id gets the value derived from the first row. When
				// no row matches, nothing is written.
				dbc.rawSQL("UPDATE waf_inside_buildings set " + BUILDING_CUR_COL.IS_FAVOURITE.getName() + " = " + newFavourite + " WHERE " + BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id + ";");
			}

		}

		finally {
			if (c != null)
				c.close();
		}

		}
	
	/**
	 * Marks the building as favourite.
	 * 
	 * @param id
	 * @throws DBException
	 * @throws DBSQLException
	 */
	public void addToFavourite(long id) throws DBSQLException, DBException {
			DBConnector dbc = DBConnector.getInstance();

			// Writes 1 whatever the current value is, so repeated calls leave the flag at 1. An id
			// with no row updates nothing.
			dbc.rawSQL("UPDATE waf_inside_buildings set " + BUILDING_CUR_COL.IS_FAVOURITE.getName() + " = " + 1 + " WHERE " + BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + id + ";");
		}
}
