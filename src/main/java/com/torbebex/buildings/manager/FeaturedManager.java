/*
 * Keeps the "featured_buildings" table through DBConnector. None of its methods throws: each
 * catches DBException and prints it, so callers must check for the returned -1 or null. Reads use
 * the column list given by Building.getCursorColumnsAsArray.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Building;

public class FeaturedManager {
	
	private static FeaturedManager instance;
	
	public static synchronized FeaturedManager getInstance() {
		if (instance == null) {
			instance = new FeaturedManager();
		}
		return instance;
	}
	
	public long saveFeaturedBuilding(Building building) {
		// Stays -1 if the insert throws, so a failure looks the same as an insert that returns -1.
		long ret = -1;
		try {
			DBConnector dbc = DBConnector.getInstance();
			ret = dbc.insert("featured_buildings", building.getContentValues());
			if (ret >= 0) {
				building.setId(ret);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns null when the query fails; an open cursor otherwise, which the caller must close.
	 */
	public Cursor getAllFeaturedBuildings() {
		Cursor result = null;
		try {
			DBConnector dbc = DBConnector.getInstance();
			result = dbc.query("featured_buildings", Building.getCursorColumnsAsArray(), null, null, null);
		} catch (DBException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * A failed delete is only printed, so the caller cannot tell whether the table was emptied.
	 */
	public void deleteAllBuildings()  {
		try {
			DBConnector.getInstance().delete("featured_buildings", null, null);
		} catch (DBException e) {
			e.printStackTrace();
		}
	}
	
	
}
