/*
 * Maps one programme record between three forms: a JSON object, a row of the local SQLite table
 * "programmes", and ContentValues for writing that row. PROGRAMME_CUR_COL is the shared list of
 * column names. The JSON and Cursor constructors read by these names, getContentValues writes by
 * them, the create-table statement is built from them, and their declaration order fixes
 * SQL_QUERY_FIELDS. Adding a column means adding an enum constant, a field, a line in each
 * constructor, one in getContentValues and one in the create statement. Two further enums hold key
 * names for paged GET requests and their responses.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Programme {
    /**
     * Column names of the local table, in declaration order. getCursorColumnsAsArray follows this
     * order, so RECORD_STATE comes first and ID second. Reordering constants changes
     * SQL_QUERY_FIELDS but not the create statement, which lists columns explicitly.
     */
    public enum PROGRAMME_CUR_COL {
        RECORD_STATE("record_state"),
        ID ("_id"),
        TRANSACTION_RESULT("operation_result"),
        RECORD_CREATION_TIMESTAMP("creation_timestamp"),
        REQUEST_URL("request_url"),
        PROGRAMME_ID("programme_id"),
        MATRIX_FIELD_ID("matrix_field_id"),
        PARENT_ID("parent_id"),
        VALUE("value"),
        COMMENT("comment"),
        DESCRIPTION("description"),
        SOURCE("source"),
        BUILDINGS_COUNT_CACHE("buildings_count_cache"),
        IS_IN_FILTER("is_in_filter"),
        POSITION("position"),
        IS_HIDDEN("is_hidden"),
        MATRIX_FIELD("matrix_field"),
        TAG("tag");

        private String name;

        PROGRAMME_CUR_COL(String val) {
            this.name = val;
        }

        /**
         * Returns the SQL column name, which is also the JSON key the JSON constructor reads.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Request key names, given as the strings returned by getName: "page", "perPage" and
     * "next_page".
     */
    public enum GET_REQUEST_COLUMNS {
        PAGE("page"),
        PER_PAGE("perPage"),

        NEXT_PATE("next_page");

        private String name;

        GET_REQUEST_COLUMNS(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Response key names. Unlike the cursor columns, PROGRAMME_ID maps to "id" rather than
     * "programme_id", and RESULT and TOTAL have no column counterpart.
     */
    public enum GET_RESPONSE_COLUMNS {
        RESULT ("result"),
        TOTAL ("total"),
        PROGRAMME_ID ("id"),
        MATRIX_FIELD_ID ("matrix_field_id"),
        PARENT_ID ("parent_id"),
        VALUE ("value"),
        COMMENT ("comment"),
        DESCRIPTION ("description"),
        SOURCE ("source"),
        BUILDINGS_COUNT_CACHE ("buildings_count_cache"),
        IS_IN_FILTER ("is_in_filter"),
        POSITION ("position"),
        IS_HIDDEN ("is_hidden"),
        MATRIX_FIELD ("matrix_field"),
        TAG ("tag");

        private String name;

        GET_RESPONSE_COLUMNS(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Local row key, filled from the "_id" autoincrement column. It is separate from programme_id
     * and is never written by getContentValues.
     */
    private long id;
    /**
     * record_state and transaction_result exist only locally. The JSON constructor leaves both at
     * 0.
     */
    private int record_state;
    private int transaction_result;
    private String record_creation_timestamp;
    private String request_url;
    private long programme_id;
    private long matrix_field_id;
    private long parent_id;
    private String value;
    private String comment;
    private String description;
    private String source;
    private long buildings_count_cache;
    /**
     * Held as a String while is_hidden is an int, matching the nvarchar and int column types
     * below.
     */
    private String is_in_filter;
    private long position;
    private int is_hidden;
    private String matrix_field;
    private String tag;

    /**
     * Parameters follow field declaration order, which differs from the enum order. For example,
     * id comes first here but record_state comes first in PROGRAMME_CUR_COL.
     */
    public Programme(long id, int record_state, int transaction_result, String record_creation_timestamp,
                     String request_url, long programme_id, long matrix_field_id, long parent_id, String value,
                     String comment, String description, String source, long buildings_count_cache,
                     String is_in_filter, long position, int is_hidden, String matrix_field, String tag) {
        this.id = id;
        this.record_state = record_state;
        this.transaction_result = transaction_result;
        this.record_creation_timestamp = record_creation_timestamp;
        this.request_url = request_url;
        this.programme_id = programme_id;
        this.matrix_field_id = matrix_field_id;
        this.parent_id = parent_id;
        this.value = value;
        this.comment = comment;
        this.description = description;
        this.source = source;
        this.buildings_count_cache = buildings_count_cache;
        this.is_in_filter = is_in_filter;
        this.position = position;
        this.is_hidden = is_hidden;
        this.matrix_field = matrix_field;
        this.tag = tag;
    }

    /**
     * Reads only the record's own fields, so id, record_state and transaction_result stay 0 and
     * the timestamp and URL stay null. optLong and optInt give 0 for a missing or non-numeric key,
     * and optString gives "" for a missing key. So {"value":"x"} yields value "x", tag "" and
     * position 0.
     */
    public Programme(JSONObject record) {
        // The key looked up is "programme_id", the cursor column name, not
        // GET_RESPONSE_COLUMNS.PROGRAMME_ID's "id".
        this.programme_id = record.optLong(PROGRAMME_CUR_COL.PROGRAMME_ID.getName());
        this.matrix_field_id = record.optLong(PROGRAMME_CUR_COL.MATRIX_FIELD_ID.getName());
        this.parent_id = record.optLong(PROGRAMME_CUR_COL.PARENT_ID.getName());
        this.value = record.optString(PROGRAMME_CUR_COL.VALUE.getName());
        this.comment = record.optString(PROGRAMME_CUR_COL.COMMENT.getName());
        this.description = record.optString(PROGRAMME_CUR_COL.DESCRIPTION.getName());
        this.source = record.optString(PROGRAMME_CUR_COL.SOURCE.getName());
        this.buildings_count_cache = record.optLong(PROGRAMME_CUR_COL.BUILDINGS_COUNT_CACHE.getName());
        this.is_in_filter = record.optString(PROGRAMME_CUR_COL.IS_IN_FILTER.getName());
        this.position = record.optLong(PROGRAMME_CUR_COL.POSITION.getName());
        this.is_hidden = record.optInt(PROGRAMME_CUR_COL.IS_HIDDEN.getName());
        this.matrix_field = record.optString(PROGRAMME_CUR_COL.MATRIX_FIELD.getName());
        this.tag = record.optString(PROGRAMME_CUR_COL.TAG.getName());
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved it onto a row.
     * getColumnIndex returns -1 for a column the query did not select, so the query should project
     * every PROGRAMME_CUR_COL name, for example SQL_QUERY_FIELDS.
     */
    public Programme(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(PROGRAMME_CUR_COL.ID.getName()));
        this.record_state = c.getInt(c.getColumnIndex(PROGRAMME_CUR_COL.RECORD_STATE.getName()));
        this.transaction_result = c.getInt(c.getColumnIndex(PROGRAMME_CUR_COL.TRANSACTION_RESULT.getName()));
        this.record_creation_timestamp = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.RECORD_CREATION_TIMESTAMP.getName()));
        this.request_url = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.REQUEST_URL.getName()));
        this.programme_id = c.getLong(c.getColumnIndex(PROGRAMME_CUR_COL.PROGRAMME_ID.getName()));
        this.matrix_field_id = c.getLong(c.getColumnIndex(PROGRAMME_CUR_COL.MATRIX_FIELD_ID.getName()));
        this.parent_id = c.getLong(c.getColumnIndex(PROGRAMME_CUR_COL.PARENT_ID.getName()));
        this.value = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.VALUE.getName()));
        this.comment = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.COMMENT.getName()));
        this.description = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.DESCRIPTION.getName()));
        this.source = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.SOURCE.getName()));
        this.buildings_count_cache = c.getLong(c.getColumnIndex(PROGRAMME_CUR_COL.BUILDINGS_COUNT_CACHE.getName()));
        this.is_in_filter = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.IS_IN_FILTER.getName()));
        this.position = c.getLong(c.getColumnIndex(PROGRAMME_CUR_COL.POSITION.getName()));
        this.is_hidden = c.getInt(c.getColumnIndex(PROGRAMME_CUR_COL.IS_HIDDEN.getName()));
        this.matrix_field = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.MATRIX_FIELD.getName()));
        this.tag = c.getString(c.getColumnIndex(PROGRAMME_CUR_COL.TAG.getName()));
    }

    /**
     * Every column except ID is put here, so an insert lets SQLite assign _id through
     * AUTOINCREMENT. The id field has no effect on what is stored. Null strings are stored as SQL
     * NULL.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(PROGRAMME_CUR_COL.RECORD_STATE.getName(), record_state);
        values.put(PROGRAMME_CUR_COL.TRANSACTION_RESULT.getName(), transaction_result);
        values.put(PROGRAMME_CUR_COL.RECORD_CREATION_TIMESTAMP.getName(), record_creation_timestamp);
        values.put(PROGRAMME_CUR_COL.REQUEST_URL.getName(), request_url);
        values.put(PROGRAMME_CUR_COL.PROGRAMME_ID.getName(), programme_id);
        values.put(PROGRAMME_CUR_COL.MATRIX_FIELD_ID.getName(), matrix_field_id);
        values.put(PROGRAMME_CUR_COL.PARENT_ID.getName(), parent_id);
        values.put(PROGRAMME_CUR_COL.VALUE.getName(), value);
        values.put(PROGRAMME_CUR_COL.COMMENT.getName(), comment);
        values.put(PROGRAMME_CUR_COL.DESCRIPTION.getName(), description);
        values.put(PROGRAMME_CUR_COL.SOURCE.getName(), source);
        values.put(PROGRAMME_CUR_COL.BUILDINGS_COUNT_CACHE.getName(), buildings_count_cache);
        values.put(PROGRAMME_CUR_COL.IS_IN_FILTER.getName(), is_in_filter);
        values.put(PROGRAMME_CUR_COL.POSITION.getName(), position);
        values.put(PROGRAMME_CUR_COL.IS_HIDDEN.getName(), is_hidden);
        values.put(PROGRAMME_CUR_COL.MATRIX_FIELD.getName(), matrix_field);
        values.put(PROGRAMME_CUR_COL.TAG.getName(), tag);

        return values;
    }

    /**
     * Builds the name array in enum declaration order. With 18 constants it returns 18 names,
     * starting "record_state", "_id", "operation_result".
     */
    public static String[] getCursorColumnsAsArray() {
        String result[] = new String[PROGRAMME_CUR_COL.values().length];
        int i = 0;

        for (PROGRAMME_CUR_COL current: PROGRAMME_CUR_COL.values()) {
            result[i++] = current.getName();
        }
        return result;
    }

    public long getId() {
        return id;
    }

    /**
     * id is left out of getContentValues, so setting it here does not change what an insert or
     * update through those values writes.
     */
    public void setId(long id) {
        this.id = id;
    }

    public int getRecord_state() {
        return record_state;
    }

    public void setRecord_state(int record_state) {
        this.record_state = record_state;
    }

    public int getTransaction_result() {
        return transaction_result;
    }

    public void setTransaction_result(int transaction_result) {
        this.transaction_result = transaction_result;
    }

    public String getRecord_creation_timestamp() {
        return record_creation_timestamp;
    }

    public void setRecord_creation_timestamp(String record_creation_timestamp) {
        this.record_creation_timestamp = record_creation_timestamp;
    }

    public String getRequest_url() {
        return request_url;
    }

    public void setRequest_url(String request_url) {
        this.request_url = request_url;
    }

    public long getProgramme_id() {
        return programme_id;
    }

    public void setProgramme_id(long programme_id) {
        this.programme_id = programme_id;
    }

    public long getMatrix_field_id() {
        return matrix_field_id;
    }

    public void setMatrix_field_id(long matrix_field_id) {
        this.matrix_field_id = matrix_field_id;
    }

    public long getParent_id() {
        return parent_id;
    }

    public void setParent_id(long parent_id) {
        this.parent_id = parent_id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getBuildings_count_cache() {
        return buildings_count_cache;
    }

    public void setBuildings_count_cache(long buildings_count_cache) {
        this.buildings_count_cache = buildings_count_cache;
    }

    public String getIs_in_filter() {
        return is_in_filter;
    }

    public void setIs_in_filter(String is_in_filter) {
        this.is_in_filter = is_in_filter;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getIs_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(int is_hidden) {
        this.is_hidden = is_hidden;
    }

    public String getMatrix_field() {
        return matrix_field;
    }

    public void setMatrix_field(String matrix_field) {
        this.matrix_field = matrix_field;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Under SQLite type affinity, tinyint and int columns get INTEGER affinity, nvarchar(n) gets
     * TEXT with the length not enforced, and datetime gets NUMERIC. This must be declared above
     * SQL_CREATETE_TABLE. Its value comes from method calls, so it is set in textual order during
     * class initialisation, and a later position would concatenate "null".
     */
    private static final String SQL_CREATE_TABLE_COLUMNS = "( " +
            PROGRAMME_CUR_COL.RECORD_STATE.getName() + " tinyint, " +
            PROGRAMME_CUR_COL.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PROGRAMME_CUR_COL.TRANSACTION_RESULT.getName() + " tinyint, " +
            PROGRAMME_CUR_COL.RECORD_CREATION_TIMESTAMP.getName() + " datetime, " +
            PROGRAMME_CUR_COL.REQUEST_URL.getName() + " nvarchar(150), " +
            PROGRAMME_CUR_COL.PROGRAMME_ID.getName() + " int, " +
            PROGRAMME_CUR_COL.MATRIX_FIELD_ID.getName() + " int, " +
            PROGRAMME_CUR_COL.PARENT_ID.getName() + " int, " +
            PROGRAMME_CUR_COL.VALUE.getName() + " nvarchar(70), " +
            PROGRAMME_CUR_COL.COMMENT.getName() + " nvarchar(70), " +
            PROGRAMME_CUR_COL.DESCRIPTION.getName() + " nvarchar(200), " +
            PROGRAMME_CUR_COL.SOURCE.getName() + " nvarchar(70), " +
            PROGRAMME_CUR_COL.BUILDINGS_COUNT_CACHE.getName() + " int, " +
            PROGRAMME_CUR_COL.IS_IN_FILTER.getName() + " nvarchar(70), " +
            PROGRAMME_CUR_COL.POSITION.getName() + " int, " +
            PROGRAMME_CUR_COL.IS_HIDDEN.getName() + " int, " +
            PROGRAMME_CUR_COL.MATRIX_FIELD.getName() + " nvarchar(70), " +
            PROGRAMME_CUR_COL.TAG.getName() + " nvarchar(70) ); ";


    /**
     * Table name used by the create statement. It is a compile-time constant, so its position
     * among the statics does not matter.
     */
    public static final String SQL_TABLE_NAME = "programmes";

    /**
     * Full statement, e.g. "CREATE TABLE programmes( record_state tinyint, _id INTEGER PRIMARY KEY
     * AUTOINCREMENT, ... tag nvarchar(70) ); ". It has no IF NOT EXISTS, so running it against an
     * existing table fails.
     */
    public static final String SQL_CREATETE_TABLE =
            "CREATE TABLE " + SQL_TABLE_NAME + SQL_CREATE_TABLE_COLUMNS;

    /**
     * Projection for queries whose cursors feed the Cursor constructor. It covers every enum
     * column, so no getColumnIndex call there returns -1.
     */
    public static final String[] SQL_QUERY_FIELDS = getCursorColumnsAsArray();
}
