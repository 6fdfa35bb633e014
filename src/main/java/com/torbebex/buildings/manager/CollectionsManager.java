/*
 * Tracks the current collection id and answers whether a building is a favourite, using the shared
 * DBConnector. getCollectionId prefers an id set through setCollectionId and otherwise reads the
 * first row of collections. isFavourite joins buildings with collections on their request URL
 * columns.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Building;
import com.torbebex.buildings.model.Collection;

public class CollectionsManager {

	private static CollectionsManager instance = null;

	public static synchronized CollectionsManager getInstance() {
		if (instance == null) {
			instance = new CollectionsManager();
		}
		return instance;
	}

	/**
	 * -1 means no id has been set; any value 0 or more stops getCollectionId from querying the
	 * database.
	 */
	private long collection_id = -1;

	public void setCollectionId(long collectionId) {
		collection_id = collectionId;
	}

	/**
	 * The Collection gets the new row id only when the insert returns 0 or more.
	 */
	public long saveCollection(Collection collection) throws DBException {

		DBConnector dbc = DBConnector.getInstance();

		long result = dbc.insert("collections", collection.getContentValues());

		if (result >= 0) {
			collection.setId(result);
		}

		return result;
	}

	/**
	 * Returns the stored id if it is 0 or more, otherwise the first collection row's id, and -1
	 * when the table is empty.
	 */
	public long getCollectionId() throws DBException {
		long result = -1;
		Cursor c = null;
		try {
			if (collection_id >= 0) {
				result = collection_id;
			} else {
				DBConnector dbc = DBConnector.getInstance();

				c = dbc.query("collections",
						new String[] { Collection.COLLECTION_CUR_COL.COLLECTION_ID.getName() }, null, null, null);

				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					result = c.getLong(c.getColumnIndex(Collection.COLLECTION_CUR_COL.COLLECTION_ID.getName()));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}
	
	/**
	 * True only when the first joined row has the flag equal to 1; with no match the result stays
	 * false.
	 */
	public boolean isFavourite(long building_id) throws DBException {
		boolean result = false;
		Cursor c = null;
		try {

			DBConnector dbc = DBConnector.getInstance();

			c = dbc.rawQuery("SELECT " + Building.BUILDING_CUR_COL.IS_FAVOURITE.getName()
					+ " FROM buildings,collections WHERE "
					+ Building.BUILDING_CUR_COL.BUILDING_ID.getName() + "=" + building_id
					+ " and " + Building.BUILDING_CUR_COL.REQUEST_URL.getName() + "="
					+ Collection.COLLECTION_CUR_COL.REQUEST_URL.getName());

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				result = (c.getInt(c.getColumnIndex(Building.BUILDING_CUR_COL.IS_FAVOURITE.getName())) == 1);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
}
