/*
 * Keeps the "data_fields" table and, in memory, a set of field names saved since the last delete.
 * saveDataField writes to both, and deleteDataFields clears both. The in-memory map is never
 * loaded from the table, so after a restart it stays empty until fields are saved again. The query
 * methods return open cursors, except getNumberRecords, which closes its own.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.DataField;

import java.util.HashMap;
import java.util.Set;

public class DataFieldManager {

	private static DataFieldManager instance;

	public static synchronized DataFieldManager getInstance() {
		if (instance == null) {
			instance = new DataFieldManager();
		}
		return instance;
	}

	/**
	 * Each key is stored with itself as its value, so the map serves as a set of saved names.
	 */
	private HashMap<String, String> dataFields = new HashMap<String, String>();

	public void saveDataField(DataField field) throws DBException {
		DBConnector.getInstance().insert("data_fields", field.getContentValues());
		// Calls getContentValues twice to read the name, once for the key and once for the value.
		// Saving the same name again leaves a single entry.
		dataFields.put(field.getContentValues().getAsString(DataField.GET_RESPONSE_COLUMNS.NAME.getName()), field.getContentValues().getAsString(DataField.GET_RESPONSE_COLUMNS.NAME.getName()));
	}

	public Cursor getAllDataFields() throws DBException {
		return DBConnector.getInstance().query("data_fields", 
				new String[] { DataField.GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName(), DataField.GET_RESPONSE_COLUMNS.NAME.getName(),
							   DataField.GET_RESPONSE_COLUMNS.TITLE.getName(), DataField.GET_RESPONSE_COLUMNS.MEASUREMENT.getName(), DataField.GET_RESPONSE_COLUMNS.TYPE.getName()}, null, null, null);
	}
	
	public Cursor getDataFields(String like) throws DBException {
		// quotes are doubled so the search text stays inside the SQL literal
		String escaped = String.valueOf(like).replace("'", "''");
		// A null search becomes the literal text "null" through String.valueOf.
		return DBConnector.getInstance().query("data_fields", 
				new String[] { DataField.GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName(), DataField.GET_RESPONSE_COLUMNS.NAME.getName(),
							   DataField.GET_RESPONSE_COLUMNS.TITLE.getName(), DataField.GET_RESPONSE_COLUMNS.MEASUREMENT.getName(), DataField.GET_RESPONSE_COLUMNS.TYPE.getName()}, DataField.GET_RESPONSE_COLUMNS.NAME.getName()+" like '%"+escaped+"%'", null, null);
	}
	
	public void deleteDataFields() throws DBException {
		DBConnector.getInstance().delete("data_fields", null, null);
		dataFields.clear();
	}
	
	public Set<String> getDataFieldsNames() {
		// Returns the map's live key view, so it reflects later saves and clears.
		return dataFields.keySet();
	}
	
	public int getNumberRecords() throws DBException {
		// Counts rows in the table, not the in-memory names, so the two counts can differ.
		Cursor c = DBConnector.getInstance().rawQuery("select count(*) from data_fields");
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/**
	 * Returns the name unchanged if it was saved since the last clear, otherwise null.
	 */
	public String getDisplayName(String name) {
		if(dataFields.containsKey(name)) {
			return dataFields.get(name);
		} else {
			return null;
		}
	}
	
	/**
	 * Public flag that callers set; nothing in this class reads or changes it.
	 */
	public boolean isDataReceived = false;
	
}
