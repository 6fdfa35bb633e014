/*
 * Maps one status record between three forms: a JSON object from a server response, a row of the
 * local SQLite table "statuses", and the ContentValues used to write that row. The STATUS_CUR_COL
 * names are both the table's column names and, for most fields, the response keys, so the schema
 * string, the cursor constructor, getContentValues and the projection array all depend on that one
 * enum and must change together. Besides the server fields, each row holds local bookkeeping: an
 * autoincrement _id, a record state, an operation result, a creation timestamp and a request URL.
 * The constructors and getContentValues let a record go from a parsed response into the table and
 * back out as an object.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Status {
    /**
     * Key strings for paging a list request; each constant's getName returns its text.
     */
    public static enum GET_REQUEST_COLUMNS{
        PAGE("page"),
        PER_PAGE("perPage"),
        NEXT_PATE("next_page");
        private String name;
        GET_REQUEST_COLUMNS(String val){name = val;}
        public String getName() {return name;
        }
    }


    /**
     * Keys as they appear in a response; STATUS_ID maps to "id" while the table column is
     * "status_id", which is why the JSON constructor reads that one field through this enum.
     */
    public static enum GET_RESPONSE_COLUMNS{
        RESULT("result"),TOTAL("total"),
        STATUS_ID("id"), MATRIX_FIELD_ID("matrix_field_id"),
        PARENT_ID("parent_id"), VALUE("value"),
        COMMENT("comment"), DESCRIPTION("description"),
        SOURCE("source"), BUILDINGS_COUNT_CACHE("buildings_count_cache"),
        IS_IN_FILTER("is_in_filter"), POSITION("position"),
        IS_HIDDEN("is_hidden"), MATRIX_FIELD("matrix_field"),
        TAG("tag");
        private String name;
        GET_RESPONSE_COLUMNS(String val){name = val;}
        public String getName() {return name;
        }
    }

    public static final String SQL_TABLE_NAME = "statuses";

    /**
     * Column names of the statuses table. Declaration order fixes the order of SQL_QUERY_FIELDS,
     * since getCursorColumnsAsArray walks values(). ID is "_id", the row id name Android's cursor
     * adapters look for. A new constant here enters the projection automatically, but it also
     * needs a column in SQL_CREATE_TABLE_COLUMNS, or queries using SQL_QUERY_FIELDS name a column
     * the table lacks.
     */
    public static enum STATUS_CUR_COL {
		RECORD_STATE("record_state"), ID("_id"), TRANSACTION_RESULT("operation_result"), RECORD_CREATION_TIMESTAMP(
				"creation_timestamp"), REQUEST_URL("request_url"),STATUS_ID("status_id"),
				MATRIX_FIELD_ID("matrix_field_id"),PARENT_ID("parent_id"),VALUE("value"),
				COMMENT("comment"),DESCRIPTION("description"), SOURCE("source"),
				BUILDINGS_COUNT_CACHE("buildings_count_cache"), IS_IN_FILTER("is_in_filter"),POSITION ("position"),
				IS_HIDDEN("is_hidden"), MATRIX_FIELD("matrix_field"), TAG("tag");

		private String name;

		STATUS_CUR_COL(String val) {
			this.name = val;
		}

		public String getName() {
			return name;
		}
	}

    /**
     * Local row key assigned by SQLite, separate from status_id, which is the server's id for the
     * record.
     */
    private long id;
	private int record_state;
	private int transaction_result;
	private String record_creation_timestamp;
	private String request_url;
    private long status_id;
    private long matrix_field_id;
    private long parent_id;
    private String value;
    private String comment;
    private String description;
    private String source;
    private long buildings_count_cache;
    private String is_in_filter;
    private long position;
    private int is_hidden;
    private String matrix_field;
    private String tag;




	/**
	 * SQLite applies type affinity rather than these declared types: tinyint and int get INTEGER
	 * affinity, datetime NUMERIC, and the nvarchar lengths are not enforced, so longer strings are
	 * stored whole.
	 */
	private static final String SQL_CREATE_TABLE_COLUMNS = "( "
			+ STATUS_CUR_COL.RECORD_STATE.getName() + " tinyint, "
			+ STATUS_CUR_COL.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ STATUS_CUR_COL.TRANSACTION_RESULT.getName() + " tinyint, "
			+ STATUS_CUR_COL.RECORD_CREATION_TIMESTAMP.getName() + " datetime, "
			+ STATUS_CUR_COL.REQUEST_URL.getName() + " nvarchar(150), "
            + STATUS_CUR_COL.STATUS_ID.getName() + " int, "
			+ STATUS_CUR_COL.MATRIX_FIELD_ID.getName() + " int, "
            + STATUS_CUR_COL.PARENT_ID.getName() + " int, "
            + STATUS_CUR_COL.VALUE.getName() + " nvarchar(70), "
            + STATUS_CUR_COL.COMMENT.getName() + " nvarchar(70), "
            + STATUS_CUR_COL.DESCRIPTION.getName() + " nvarchar(200), "
            + STATUS_CUR_COL.SOURCE.getName() + " nvarchar(70), "
            + STATUS_CUR_COL.BUILDINGS_COUNT_CACHE.getName() + " int, "
            + STATUS_CUR_COL.IS_IN_FILTER.getName() + " nvarchar(70), "
            + STATUS_CUR_COL.POSITION.getName() + " int, "
            + STATUS_CUR_COL.IS_HIDDEN.getName() + " int, "
            + STATUS_CUR_COL.MATRIX_FIELD.getName() + " nvarchar(70), "
            + STATUS_CUR_COL.TAG.getName() + " nvarchar(70) ); ";

	/**
	 * Yields "CREATE TABLE statuses( record_state tinyint, _id INTEGER PRIMARY KEY AUTOINCREMENT,
	 * ... tag nvarchar(70) ); ".
	 */
	public static final String SQL_CREATETE_TABLE = "CREATE TABLE "
			+ SQL_TABLE_NAME + SQL_CREATE_TABLE_COLUMNS;
	/**
	 * Filled once at class initialization by calling getCursorColumnsAsArray, so it always lists
	 * every STATUS_CUR_COL name in declaration order.
	 */
	public static final String[] SQL_QUERY_FIELDS = getCursorColumnsAsArray();

    /**
     * Sets every field, bookkeeping columns included; the argument order follows the field
     * declarations.
     */
    public Status(long id, int record_state, int transaction_result, String record_creation_timestamp, String request_url, long status_id, long matrix_field_id, long parent_id, String value, String comment, String description, String source, long buildings_count_cache, String is_in_filter, long position, int is_hidden, String matrix_field, String tag) {
		this.id = id;
		this.record_state = record_state;
		this.transaction_result = transaction_result;
		this.record_creation_timestamp = record_creation_timestamp;
		this.request_url = request_url;
        this.status_id = status_id;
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
     * Fills only the server fields. id, record_state, transaction_result,
     * record_creation_timestamp and request_url stay 0 or null. The status id is read under its
     * response key "id"; the other keys are looked up by STATUS_CUR_COL names, which match the
     * response keys. A missing key yields 0 for numbers and "" for strings rather than an
     * exception.
     */
    public Status(JSONObject object) { //parsing

        // Read under the response key "id" and stored as status_id; the local id field stays 0.
        this.status_id = object.optLong(GET_RESPONSE_COLUMNS.STATUS_ID.getName());
        this.matrix_field_id = object.optLong(STATUS_CUR_COL.MATRIX_FIELD_ID.getName());
        this.parent_id = object.optLong(STATUS_CUR_COL.PARENT_ID.getName());
        this.value = object.optString(STATUS_CUR_COL.VALUE.getName());
        this.comment = object.optString(STATUS_CUR_COL.COMMENT.getName());
        this.description = object.optString(STATUS_CUR_COL.DESCRIPTION.getName());
        this.source = object.optString(STATUS_CUR_COL.SOURCE.getName());
        this.buildings_count_cache = object.optLong(STATUS_CUR_COL.BUILDINGS_COUNT_CACHE.getName());
        // Kept as text: optString turns a JSON boolean or number into its string form, e.g. true
        // becomes "true".
        this.is_in_filter = object.optString(STATUS_CUR_COL.IS_IN_FILTER.getName());
        this.position = object.optLong(STATUS_CUR_COL.POSITION.getName());
        // optInt takes a number or a numeric string; any other value, or a missing key, gives 0.
        this.is_hidden = object.optInt(STATUS_CUR_COL.IS_HIDDEN.getName());
        this.matrix_field = object.optString(STATUS_CUR_COL.MATRIX_FIELD.getName());
        this.tag = object.optString(STATUS_CUR_COL.TAG.getName());


    }

	/**
	 * Reads the row the cursor is currently positioned on, so the caller must move it to a row
	 * first. The projection must include every STATUS_CUR_COL column, as SQL_QUERY_FIELDS does;
	 * for an absent column getColumnIndex returns -1 and the following get call throws. A NULL
	 * numeric column reads as 0 and a NULL text column as null.
	 */
	public Status(Cursor c) {
		this.id = c.getLong(c.getColumnIndex(STATUS_CUR_COL.ID
				.getName()));
		this.record_state = c.getInt(c
				.getColumnIndex(STATUS_CUR_COL.RECORD_STATE.getName()));
		this.transaction_result = c.getInt(c
				.getColumnIndex(STATUS_CUR_COL.TRANSACTION_RESULT.getName()));
		this.record_creation_timestamp = c.getString(c
				.getColumnIndex(STATUS_CUR_COL.RECORD_CREATION_TIMESTAMP
						.getName()));
		this.request_url = c.getString(c.getColumnIndex(STATUS_CUR_COL.REQUEST_URL
				.getName()));
        // The server id comes back from its own column, separate from _id read above.
        this.status_id = c.getLong(c.getColumnIndex(STATUS_CUR_COL.STATUS_ID.getName()));
        this.matrix_field_id = c.getLong(c.getColumnIndex(STATUS_CUR_COL.MATRIX_FIELD_ID.getName()));
        this.parent_id = c.getLong(c.getColumnIndex(STATUS_CUR_COL.PARENT_ID.getName()));
        this.value = c.getString(c.getColumnIndex(STATUS_CUR_COL.VALUE.getName()));
        this.comment = c.getString(c.getColumnIndex(STATUS_CUR_COL.COMMENT.getName()));
        this.description = c.getString(c.getColumnIndex(STATUS_CUR_COL.DESCRIPTION.getName()));
        this.source = c.getString(c.getColumnIndex(STATUS_CUR_COL.SOURCE.getName()));
        this.buildings_count_cache = c.getLong(c.getColumnIndex(STATUS_CUR_COL.BUILDINGS_COUNT_CACHE.getName()));
        this.is_in_filter = c.getString(c.getColumnIndex(STATUS_CUR_COL.IS_IN_FILTER.getName()));
        this.position = c.getLong(c.getColumnIndex(STATUS_CUR_COL.POSITION.getName()));
        this.is_hidden = c.getInt(c.getColumnIndex(STATUS_CUR_COL.IS_HIDDEN.getName()));
        this.matrix_field = c.getString(c.getColumnIndex(STATUS_CUR_COL.MATRIX_FIELD.getName()));
        this.tag = c.getString(c.getColumnIndex(STATUS_CUR_COL.TAG.getName()));
    }


    /**
     * Leaves out _id so an insert lets SQLite assign the next autoincrement value; an update with
     * these values keeps the row's _id and must select the row by it in its where clause. Null
     * strings are stored as SQL NULL.
     */
    public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(STATUS_CUR_COL.RECORD_STATE.getName(), record_state);
		values.put(STATUS_CUR_COL.TRANSACTION_RESULT.getName(),
				transaction_result);
		values.put(STATUS_CUR_COL.RECORD_CREATION_TIMESTAMP.getName(),
				record_creation_timestamp);
		values.put(STATUS_CUR_COL.REQUEST_URL.getName(), request_url);
        // Stored under "status_id", not the response key "id".
        values.put(STATUS_CUR_COL.STATUS_ID.getName(), status_id);
		values.put(STATUS_CUR_COL.MATRIX_FIELD_ID.getName(), matrix_field_id);
        values.put(STATUS_CUR_COL.PARENT_ID.getName(), parent_id);
        values.put(STATUS_CUR_COL.VALUE.getName(), value);
        values.put(STATUS_CUR_COL.COMMENT.getName(), comment);
        values.put(STATUS_CUR_COL.DESCRIPTION.getName(), description);
        values.put(STATUS_CUR_COL.SOURCE.getName(), source);
        values.put(STATUS_CUR_COL.BUILDINGS_COUNT_CACHE.getName(), buildings_count_cache);
        values.put(STATUS_CUR_COL.IS_IN_FILTER.getName(), is_in_filter);
        values.put(STATUS_CUR_COL.POSITION.getName(), position);
        values.put(STATUS_CUR_COL.IS_HIDDEN.getName(), is_hidden);
        values.put(STATUS_CUR_COL.MATRIX_FIELD.getName(), matrix_field);
        values.put(STATUS_CUR_COL.TAG.getName(), tag);

		return values;
	}


	/**
	 * Builds a projection array sized to the enum, e.g. starting with "record_state", "_id",
	 * "operation_result", for use as the column list of a query that the cursor constructor reads
	 * back.
	 */
	public static String[] getCursorColumnsAsArray() {
		String[] result = new String[STATUS_CUR_COL.values().length];
		int i = 0;
		for (STATUS_CUR_COL value : STATUS_CUR_COL.values()) {
			result[i++] = value.getName();
		}
		return result;
	}

    /**
     * The local row id; 0 for an object built from JSON until setId assigns the id of the inserted
     * row.
     */
    public long getId() {
        return id;
    }

    /**
     * Has no effect on an insert, because getContentValues does not write _id.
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

    /**
     * Holds whatever int was stored in the operation_result column; the JSON constructor leaves it
     * 0.
     */
    public int getTransaction_result() {
        return transaction_result;
    }

    public void setTransaction_result(int transaction_result) {
        this.transaction_result = transaction_result;
    }

    /**
     * Returned as stored text; it is null for an object built from JSON.
     */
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

    /**
     * Reads status_id.
     */
    public long getStatus_id() {
        return status_id;
    }

    /**
     * Changes the server id only; the local _id is untouched.
     */
    public void setStatus_id(long status_id) {
        this.status_id = status_id;
    }

    public long getMatrix_field_id() {
        return matrix_field_id;
    }

    public void setMatrix_field_id(long matrix_field_id) {
        this.matrix_field_id = matrix_field_id;
    }

    /**
     * A missing parent_id in the response reads as 0.
     */
    public long getParent_id() {
        return parent_id;
    }

    public void setParent_id(long parent_id) {
        this.parent_id = parent_id;
    }

    /**
     * Empty string, not null, when the response lacked the key; null when read from a NULL column.
     */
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

    /**
     * Read as a long with optLong; a non-numeric value in the response gives 0.
     */
    public long getBuildings_count_cache() {
        return buildings_count_cache;
    }

    public void setBuildings_count_cache(long buildings_count_cache) {
        this.buildings_count_cache = buildings_count_cache;
    }

    /**
     * Returns the text form, so a caller testing it must compare strings such as "true" rather
     * than a boolean.
     */
    public String getIs_in_filter() {
        return is_in_filter;
    }

    public void setIs_in_filter(String is_in_filter) {
        this.is_in_filter = is_in_filter;
    }

    /**
     * Stored in an int column; values read back through getLong.
     */
    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * An int flag as read with optInt or getInt; 0 when absent.
     */
    public int getIs_hidden() {
        return is_hidden;
    }

    public void setIs_hidden(int is_hidden) {
        this.is_hidden = is_hidden;
    }

    /**
     * Stored as text; a nested JSON object in the response would be kept as its JSON string
     * through optString.
     */
    public String getMatrix_field() {
        return matrix_field;
    }

    public void setMatrix_field(String matrix_field) {
        this.matrix_field = matrix_field;
    }

    /**
     * Empty string after JSON parsing when the key is missing.
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
