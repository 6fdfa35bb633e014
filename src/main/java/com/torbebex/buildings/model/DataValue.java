/*
 * Maps a single data value from server JSON into the local "data_values" table. Each row links to
 * a data field by that field's id, and getContentValues writes the server id as the primary key.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;

import org.json.JSONObject;

public class DataValue {

    public enum GET_REQUEST_COLUMNS {
        PAGE("page"), PERPAGE("per_page");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    public enum GET_RESPONSE_COLUMNS {
        RESULT("result"), COUNT("count"), DATA_VALUE_ID(
                "id"), DATA_FIELD_ID("data_field_id"), VALUE("value");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    public static final String SQL_TABLE_NAME = "data_values";

    /**
     * The value's server id is the INTEGER PRIMARY KEY, so rows are keyed by it. data_field_id
     * holds the id of the linked data field.
     */
    private static final String SQL_CREATE_TABLE_COLUMNS = "( "
            + GET_RESPONSE_COLUMNS.DATA_VALUE_ID.getName() + " INTEGER PRIMARY KEY, "
            + GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName() + " integer, "
            + GET_RESPONSE_COLUMNS.VALUE.getName() + " nvarchar(50) );";

    public static final String SQL_CREATETE_TABLE = "CREATE TABLE "
            + DataValue.SQL_TABLE_NAME + DataValue.SQL_CREATE_TABLE_COLUMNS;

    private long id;
    private long dataFielId;
    private String value;

    /**
     * The field id is taken from the nested "matrix_field" object's "id", not from a top-level
     * "data_field_id" key. When that object is absent, dataFielId stays 0. A missing "value" gives
     * "".
     */
    public DataValue(JSONObject response) {
        id = response.optLong("id");
        JSONObject dataInfo = response.optJSONObject("matrix_field");
        if (dataInfo != null) {
            dataFielId = dataInfo.optLong("id");
        }
        value = response.optString(GET_RESPONSE_COLUMNS.VALUE.getName());
    }

    /**
     * Writes the server id too, so a repeated insert of the same value hits the primary key.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(GET_RESPONSE_COLUMNS.DATA_VALUE_ID.getName(), id);
        values.put(GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName(), dataFielId);
        values.put(GET_RESPONSE_COLUMNS.VALUE.getName(), value);
        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDataFielId() {
        return dataFielId;
    }

    public void setDataFielId(long dataFielId) {
        this.dataFielId = dataFielId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
