/*
 * Manages the "favourite_buildings" table and the favourite flag of buildings. Local writes go
 * through DBConnector, and adding or removing favourites goes through the content provider at
 * FavouritesURI. saveOrReplaceBuilding uses building_id as the key for an upsert. saveBuilding
 * also tells BuildingsManager that the building is a favourite. The two reverse methods flip the
 * is_favourite flag, one in favourite_buildings and one in buildings_search.
 */
package com.torbebex.buildings.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Building.BUILDING_CUR_COL;
import com.torbebex.buildings.storage.FavouritesURI;

public class FavouritesManager {
	
	private static FavouritesManager instance;
	
	public static synchronized FavouritesManager getInstance() {
		if (instance == null) {
			instance = new FavouritesManager();
		}
		return instance;
	}
	
	public static final int RECORDS_PER_PAGE = 15; 

	public int PAGE_COUNT = 1;
	/**
	 * Public counter left at 0 until a caller sets it; PAGE_COUNT beside it starts at 1.
	 */
	public int TOTAL_NUM_RECORDS; 
	
	public long saveOrReplaceBuilding(Building building) throws DBException {
		long ret = 0;
		Cursor c = null;
		try {
			DBConnector dbc = DBConnector.getInstance();
			// The building is inserted when no row has its building_id. Otherwise that row is
			// updated and keeps its row id.
			c = dbc.query("favourite_buildings", new String[]{BUILDING_CUR_COL.ID.getName()}, BUILDING_CUR_COL.BUILDING_ID.getName() + " = ?",
					new String[]{String.valueOf(building.getBuilding_id())}, null);
			if (c != null && c.getCount() == 0) {
				// On this path saveBuilding also adds the building to BuildingsManager's
				// favourites. The update path below does not.
				ret = saveBuilding(building);
			}else {
				dbc.update("favourite_buildings", building.getContentValues(), BUILDING_CUR_COL.BUILDING_ID.getName()+"="+building.getBuilding_id(), null);
				c.moveToFirst();
				// Returns the existing row id, so the row keeps its identity across repeated
				// saves.
				ret = c.getLong(0);
			}
			if (ret >= 0) {
				building.setId(ret);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
	
	public long saveBuilding(Building building) throws DBException {
		long ret = 0;
		DBConnector dbc = DBConnector.getInstance();
		// BuildingsManager is only told when the insert gives a non-negative row id.
		ret = dbc.insert("favourite_buildings", building.getContentValues());
		if (ret >= 0) {
			building.setId(ret);
			BuildingsManager.getInstance().addToFavourite(building.getBuilding_id());
		}
		return ret;
	}
	
	public void deleteAllFavourites() throws DBException {
		DBConnector.getInstance().delete("favourite_buildings", null, null);
	}
	
	public Cursor getFavourites() throws DBException {
		// building_id becomes _id so adapters key rows by building. The row id is kept as
		// row_identifier and used for ordering, so favourites are listed by row id, lowest first.
		return DBConnector.getInstance().query("favourite_buildings", 
				new String[] {BUILDING_CUR_COL.ID.getName() + " as row_identifier ", BUILDING_CUR_COL.BUILDING_ID.getName() +" as _id ", 
						BUILDING_CUR_COL.TITLE.getName(), 
						BUILDING_CUR_COL.ARCHITECT.getName(), 
						BUILDING_CUR_COL.COUNTRY_VAL.getName(), 
						BUILDING_CUR_COL.LOCATION.getName(), 
						BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), 
						BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(),
						BUILDING_CUR_COL.IS_FAVOURITE.getName(),
						BUILDING_CUR_COL.LAT.getName(), 
						BUILDING_CUR_COL.LON.getName()},
						null, null, "row_identifier asc");
	}
	
	public void addToFavourites(long building_id, Context c) {
		// No values are sent; only the building id goes as the single selection argument, and the
		// provider decides what the update does.
		c.getContentResolver().update(FavouritesURI.CONTENT_URI, null, null, new String[]{String.valueOf(building_id)});
	}
	
	public void removeFromFavourites(long building_id, Context c) {
		// The column name is passed as the selection and the id as its one argument, leaving the
		// provider to combine them.
		c.getContentResolver().delete(FavouritesURI.CONTENT_URI , BUILDING_CUR_COL.BUILDING_ID.getName(), new String[]{String.valueOf(building_id)});
	}
	
	public void reverseFavourite(int building_id) throws DBException {
		Cursor c = null;
		try {
			DBConnector dbc = DBConnector.getInstance();
			c = dbc.query("favourite_buildings", new String[]{BUILDING_CUR_COL.IS_FAVOURITE.getName()}, 
					BUILDING_CUR_COL.BUILDING_ID.getName() + " = " + building_id,
					null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// A stored 1 becomes 0; any other value becomes 1. If no row has the building,
				// nothing changes.
				int is_favourite = c.getInt(0) == 1 ? 0 : 1;
				dbc.rawSQL("UPDATE favourite_buildings set "+BUILDING_CUR_COL.IS_FAVOURITE.getName()+" = "+is_favourite+" WHERE "+BUILDING_CUR_COL.BUILDING_ID.getName()+" = "+building_id+";");
			}
		}finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Reverses the favourite flag of the building in the search results (buildings_search), as
	 * reverseFavourite does in favourite_buildings.
	 */
	public void reverseSearchFavourite(long building_id) throws DBException {
		// The CASE flips the flag inside the database in one statement, so no read is needed
		// first. The id is bound as a parameter rather than joined into the SQL text.
		DBConnector.getInstance().rawSQL("UPDATE buildings_search set " + BUILDING_CUR_COL.IS_FAVOURITE.getName() + " = CASE WHEN "
				+ BUILDING_CUR_COL.IS_FAVOURITE.getName() + " = 1 THEN 0 ELSE 1 END WHERE " + BUILDING_CUR_COL.BUILDING_ID.getName() + " = ?",
				new Object[] { building_id });
	}
	
	public int setState(int recordState, long building_id) throws DBException {
		ContentValues values = new ContentValues();
		values.put(BUILDING_CUR_COL.RECORD_STATE.getName(), recordState);
		// Returns the number of rows updated, 0 if no favourite has that building_id.
		return DBConnector.getInstance().update("favourite_buildings", values, BUILDING_CUR_COL.BUILDING_ID+" = "+building_id, null);
	}
	
}
