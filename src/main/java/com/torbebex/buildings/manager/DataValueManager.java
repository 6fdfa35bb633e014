/*
 * Stores data values and finds or deletes them by joining each value to its field through the data
 * field id. The filter and delete queries are built as SQL text. Every search term has its quotes
 * doubled and is wrapped in % signs, so each one is a substring match. Searches return open
 * cursors whose value id is renamed to "_id". The public counters and flags at the end of the
 * class are state that callers read and set.
 */
package com.torbebex.buildings.manager;

import android.database.Cursor;

import com.torbebex.buildings.db.DBConnector;
import com.torbebex.buildings.db.DBException;
import com.torbebex.buildings.model.DataField;
import com.torbebex.buildings.model.DataValue;
import com.torbebex.buildings.model.DataValue.GET_RESPONSE_COLUMNS;

public class DataValueManager {

	private static DataValueManager instance;

	public static synchronized DataValueManager getInstance() {
		if (instance == null) {
			instance = new DataValueManager();
		}
		return instance;
	}

	public void saveDataValue(DataValue dataValue) throws DBException {
		DBConnector.getInstance().insert("data_values", dataValue.getContentValues());
	}
	
	public Cursor getDataValueForFilter(String like) throws DBException {
		// quotes are doubled so the search text stays inside the SQL literal
		String escapedLike = String.valueOf(like).replace("'", "''");
		// The inner join keeps only values whose field name contains the search text. With "area",
		// for example, values of any field with "area" in its name match.
		String query = "SELECT datavalue."+ GET_RESPONSE_COLUMNS.DATA_VALUE_ID.getName() +" as _id,  datavalue."+ GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+", datavalue." + GET_RESPONSE_COLUMNS.VALUE.getName() + " FROM data_values as datavalue,data_fields as datafield "+" WHERE datavalue."+GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+"= datafield."+DataField.GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+" AND datafield."+DataField.GET_RESPONSE_COLUMNS.NAME.getName()+" like '%"+escapedLike+"%';";
		return DBConnector.getInstance().rawQuery(query);
	}
	public Cursor getDataValueForFilter(String datafield , String like) throws DBException {
		// quotes are doubled so the search text stays inside the SQL literal
		String escapedDatafield = String.valueOf(datafield).replace("'", "''");
		String escapedLike = String.valueOf(like).replace("'", "''");
		// Both conditions must hold: the field name contains datafield and the value contains
		// like.
		String query = "SELECT datavalue."+ GET_RESPONSE_COLUMNS.DATA_VALUE_ID.getName() +" as _id,  datavalue."+ GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+", datavalue." + GET_RESPONSE_COLUMNS.VALUE.getName() + " FROM data_values as datavalue,data_fields as datafield "+" WHERE datavalue."+GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+"= datafield."+DataField.GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+" AND datafield."+DataField.GET_RESPONSE_COLUMNS.NAME.getName()+" like '%"+escapedDatafield+"%'  AND datavalue."+GET_RESPONSE_COLUMNS.VALUE.getName()+" like '%"+escapedLike+"%' ;";
		return DBConnector.getInstance().rawQuery(query);
	}

	public void deleteDataValues() throws DBException {
		DBConnector.getInstance().delete("data_values", null, null);
	}
	/**
	 * The subquery is scalar, so if several field names match the pattern, SQLite compares against
	 * the id of only the first row it returns. If none match, nothing is deleted.
	 */
	public void deleteDataValues(String datafield) throws DBException {
		// quotes are doubled so the field name stays inside the SQL literal
		String escapedDatafield = String.valueOf(datafield).replace("'", "''");
		String query = "DELETE FROM data_values WHERE "+
				GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+"= (select "+DataField.GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+
				" from data_fields"+
				" where "+DataField.GET_RESPONSE_COLUMNS.NAME.getName()+" like '%"+escapedDatafield+"%' );";
		DBConnector.getInstance().rawSQL(query);
	}
	
	public void deleteDataValue(long dataFieldId) throws DBException{
		// Deletes every value of one field by exact id; the id is a long, so it is safe to place
		// in the SQL text.
		DBConnector.getInstance().delete("data_values",  GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName()+"="+dataFieldId,null  );
		
	}
	
	public static final int PER_PAGE = 15;
	
	public int PAGE_COUNT = 1;
	public boolean statusesReceived = false;
	public boolean materialsReceived = false;
	public boolean programmesReceived = false;
	/**
	 * Public, uninitialised (0) total that callers set; the three flags beside it work the same
	 * way.
	 */
	public int TOTAL_NUM_RECORDS; 
	
}
