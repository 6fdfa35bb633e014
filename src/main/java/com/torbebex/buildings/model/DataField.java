/*
 * Maps a data field definition from server JSON into the local "data_fields" table. The server id
 * becomes the table's primary key, and getContentValues writes it along with the other four text
 * fields.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;

import org.json.JSONObject;

public class DataField {

    /**
     * Only one request key is defined here: "keyword".
     */
    public enum GET_REQUEST_COLUMNS {
        KEYWORD("keyword");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * RESULT and COUNT are not read by this class. The other keys double as JSON keys and column
     * names.
     */
    public enum GET_RESPONSE_COLUMNS {
        RESULT("result"), COUNT("count"), DATA_FIELD_ID(
                "id"), NAME("name"), TITLE("title"), MEASUREMENT(
                "measurement"), TYPE("type");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    public static final String SQL_TABLE_NAME = "data_fields";

    /**
     * Because id is declared INTEGER PRIMARY KEY, it becomes the SQLite rowid. Inserting a second
     * row with the same server id therefore conflicts instead of adding a duplicate.
     */
    private static final String SQL_CREATE_TABLE_COLUMNS = "( "
            + GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName() + " INTEGER PRIMARY KEY, "
            + GET_RESPONSE_COLUMNS.NAME.getName() + " nvarchar(50), "
            + GET_RESPONSE_COLUMNS.TITLE.getName() + " nvarchar(50), "
            + GET_RESPONSE_COLUMNS.MEASUREMENT.getName() + " nvarchar(50), "
            + GET_RESPONSE_COLUMNS.TYPE.getName() + " nvarchar(50) );";

    public static final String SQL_CREATETE_TABLE = "CREATE TABLE "
            + DataField.SQL_TABLE_NAME + DataField.SQL_CREATE_TABLE_COLUMNS;

    private long id;
    private String name;
    private String title;
    private String measurement;
    private String type;

    /**
     * A missing id gives 0 and a missing string gives "", since optLong and optString never throw.
     */
    public DataField(JSONObject response) {
        id = response.optLong(GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName());
        name = response.optString(GET_RESPONSE_COLUMNS.NAME.getName());
        title = response.optString(GET_RESPONSE_COLUMNS.TITLE.getName());
        measurement = response.optString(GET_RESPONSE_COLUMNS.MEASUREMENT.getName());
        type = response.optString(GET_RESPONSE_COLUMNS.TYPE.getName());
    }

    /**
     * Unlike Comment, this includes the id, so the stored row keeps the server id as its key.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(GET_RESPONSE_COLUMNS.DATA_FIELD_ID.getName(), id);
        values.put(GET_RESPONSE_COLUMNS.NAME.getName(), name);
        values.put(GET_RESPONSE_COLUMNS.TITLE.getName(), title);
        values.put(GET_RESPONSE_COLUMNS.MEASUREMENT.getName(), measurement);
        values.put(GET_RESPONSE_COLUMNS.TYPE.getName(), type);
        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMeasurement() {
        return measurement;
    }

    public void setMeasurement(String measurement) {
        this.measurement = measurement;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
