/*
 * Stores autocomplete entries in the "autocomplete" table through the shared DBConnector and reads
 * them back as cursors. Both queries select the same three columns and rename the architect id to
 * _id, the column name Android's CursorAdapter needs. getAutocomplete adds an exact match on the
 * title.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.Autocomplete;

public class AutocompleteManager {
	private static AutocompleteManager instance = null;

	public AutocompleteManager() {
	}

	public static synchronized AutocompleteManager getInstance() {
		if (instance == null)
			instance = new AutocompleteManager();

		return instance;
	}

	public long saveAutocomplete(Autocomplete autocomplete) throws DBException {
		return DBConnector.getInstance().insert("autocomplete", autocomplete.getContentValues());
	}

	public void deleteAutocomplete() throws DBException {
		// Passes no where clause or arguments, so the delete is not limited to particular rows.
		DBConnector.getInstance().delete("autocomplete", null, null);
	}

	public Cursor getAutocompletes() throws DBException {
		String[] columns = { Autocomplete.GET_RESPONSE_COLUMNS.ARCHITECT_ID.getName() + " as _id",
				Autocomplete.GET_RESPONSE_COLUMNS.ARCHITECT_TYPE.getName(),
				Autocomplete.GET_RESPONSE_COLUMNS.TITLE.getName() };
		return DBConnector.getInstance().query("autocomplete", columns, null, null, null);
	}

	/**
	 * A null value becomes the text "null" through String.valueOf, and a value such as O'Neil
	 * becomes the literal 'O''Neil'.
	 */
	public Cursor getAutocomplete(String value) throws DBException {
		String[] columns = { Autocomplete.GET_RESPONSE_COLUMNS.ARCHITECT_ID.getName() + " as _id",
				Autocomplete.GET_RESPONSE_COLUMNS.ARCHITECT_TYPE.getName(),
				Autocomplete.GET_RESPONSE_COLUMNS.TITLE.getName() };
		// Quotes are doubled so the value stays inside the SQL string literal
		String where = Autocomplete.GET_RESPONSE_COLUMNS.TITLE.getName() + "='"
				+ String.valueOf(value).replace("'", "''") + "'";
		return DBConnector.getInstance().query("autocomplete", columns, where, null, null);
	}
}
