/*
 * Turns one record of a paged companies reply into a row of the local companies table. The
 * constructor reads company_id and name from the JSON, and the caller may then set the local
 * timestamp with setRecord_creation_timestamp; that call must come before getContentValues, which
 * builds the insert values. The table schema, the JSON reads and the insert keys all take their
 * strings from the same enum, so a JSON key, a column name and a ContentValues key always agree.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A company from the paged companies list. Only its server id and name are kept, in the companies
 * table.
 */
public class Company {

    // region GET columns (запрос)
    public static enum GET_REQUEST_COLUMNS {
        /**
         * Query parameter names. NEXT_PATE is a selection token only: the content provider sends
         * its value under PAGE.
         */
        PAGE("page"),
        NEXT_PATE("next_page");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    // endregion

    // region GET columns (ответ)
    public static enum GET_RESPONSE_COLUMNS {
        /**
         * RESULT and TOTAL are keys of the reply. COMPANY_ID and NAME are both keys of a record and
         * column names of the companies table; ID and RECORD_CREATION_TIMESTAMP are local columns
         * only.
         */
        RESULT("result"),
        TOTAL("total"),
        /**
         * These two strings must equal both the server's JSON keys and the column names, because
         * the constructor, the schema and getContentValues all use the same string.
         */
        COMPANY_ID("company_id"),
        NAME("name"),
        /**
         * The constructor never reads these two, since the server reply has no such keys.
         */
        ID("_id"), // system
        RECORD_CREATION_TIMESTAMP("creation_timestamp"); // system

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    // endregion

    // region SQL
    public static final String SQL_TABLE_NAME = "companies";

    /**
     * Builds "( _id INTEGER PRIMARY KEY AUTOINCREMENT, creation_timestamp datetime, company_id
     * int, name nvarchar(150) );", which SQL_CREATETE_TABLE appends to "CREATE TABLE companies".
     */
    private static final String SQL_CREATE_TABLE_COLUMNS =
            "( " +
                    GET_RESPONSE_COLUMNS.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName() + " datetime, " +
                    GET_RESPONSE_COLUMNS.COMPANY_ID.getName() + " int, " +
                    GET_RESPONSE_COLUMNS.NAME.getName() + " nvarchar(150) );";

    /**
     * Must stay below SQL_CREATE_TABLE_COLUMNS, because static fields initialise top to bottom.
     */
    public static final String SQL_CREATETE_TABLE = "CREATE TABLE " + SQL_TABLE_NAME + Company.SQL_CREATE_TABLE_COLUMNS;
    // endregion

    // region fields

    // System fields
    private long id;
    /**
     * Stays null until setRecord_creation_timestamp runs, and a null is written to the column as
     * NULL.
     */
    private String record_creation_timestamp;

    // Fields from selects
    private long companyId;
    private String name;

    // endregion

    /**
     * A missing id gives 0 and a missing name gives "".
     */
    public Company(JSONObject record) {
        // optLong gives 0 when company_id is absent or not numeric, so such a record is stored
        // with company_id 0.
        this.companyId = record.optLong(GET_RESPONSE_COLUMNS.COMPANY_ID.getName());
        this.name = record.optString(GET_RESPONSE_COLUMNS.NAME.getName());
    }

    /**
     * Формирование пар значений для вставки (конверт для вставки)
     * @return ContentValues для вставки в sqLite
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // _id is left out so SQLite assigns it on insert.
        values.put(GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName(), this.record_creation_timestamp);
        values.put(GET_RESPONSE_COLUMNS.COMPANY_ID.getName(), this.companyId);
        values.put(GET_RESPONSE_COLUMNS.NAME.getName(), this.name);

        return values;
    }

    // region Getters and Setters

    public void setId(long id) {
        // Only this object holds the value, because getContentValues never writes it.
        this.id = id;
    }

    public void setRecord_creation_timestamp(String record_creation_timestamp) {
        this.record_creation_timestamp = record_creation_timestamp;
    }

    // endregion
}
