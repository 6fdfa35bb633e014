/*
 * Converts one building's position record between three forms: a server JSON object, a row of the
 * local SQLite table map_buildings read through a Cursor, and the ContentValues used to write that
 * row. The schema, the cleanup statements and the query projection are all built from
 * BUILDING_CUR_COL, so each column name is defined once. Two more enums hold the parameter names
 * of GET requests and the keys of their responses. A record built from JSON fills only
 * building_id, title, location and coordinates, and getContentValues never writes _id, which
 * leaves the row id to the table's AUTOINCREMENT.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class MapBuilding {

    /**
     * Table name, also used as the key of this table's row in sqlite_sequence by the cleanup
     * statements.
     */
    public final static String SQL_TABLE_NAME = "map_buildings";

    /**
     * Appended to "CREATE TABLE map_buildings", this gives "CREATE TABLE map_buildings(
     * record_state tinyint, _id INTEGER PRIMARY KEY AUTOINCREMENT, ... lon float);". Because the
     * names come from BUILDING_CUR_COL, renaming a constant changes the schema, and tables that
     * already exist keep their old column names.
     */
    private static final String SQL_CREATE_TABLE_COLUMNS = "( "
            + BUILDING_CUR_COL.RECORD_STATE.getName() + " tinyint, "
            + BUILDING_CUR_COL.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + BUILDING_CUR_COL.TRANSACTION_RESULT.getName() + " tinyint, "
            + BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName() + " datetime, "
            + BUILDING_CUR_COL.REQUEST_URL.getName() + " nvarchar(150), "
            + BUILDING_CUR_COL.BUILDING_ID.getName() + " int,"
            + BUILDING_CUR_COL.TITLE.getName() + " nvarchar(150),"
            + BUILDING_CUR_COL.LOCATION.getName() + " nvarchar(200),"
            + BUILDING_CUR_COL.LAT.getName() + " float,"
            + BUILDING_CUR_COL.LON.getName() + " float"
            + ");";

    /**
     * The full CREATE statement, made of the table name followed by the column list above.
     */
    public final static String SQL_CREATETE_TABLE = "CREATE TABLE "
            + SQL_TABLE_NAME + SQL_CREATE_TABLE_COLUMNS;

    /**
     * Run in order: drop the table, then delete its row in sqlite_sequence, where SQLite stores
     * the highest AUTOINCREMENT value, so _id numbering restarts at 1 once the table is created
     * again.
     */
    public final static String SQLS_CLEANUP[] = {
            "DROP TABLE IF EXISTS " + SQL_TABLE_NAME,
            // Reset ids
            "DELETE FROM sqlite_sequence WHERE name='" + SQL_TABLE_NAME + "'" };


    /**
     * Enumerates columns available in cursor adapters for given model.
     * IMPORTANT: order of enum items should be same as order of items in
     * SQL_CREATE_TABLE_COLUMNS !!!
     */
    public static enum BUILDING_CUR_COL {
        RECORD_STATE("record_state"),
        /**
         * Android's CursorAdapter needs a column named "_id", which is why the primary key uses
         * this name.
         */
        ID("_id"),
        TRANSACTION_RESULT("operation_result"),
        RECORD_CREATION_TIMESTAMP("creation_timestamp"),
        REQUEST_URL("request_url"),
        BUILDING_ID("building_id"),
        TITLE("title"),
        LOCATION("location"),
        LAT("lat"),
        LON("lon");

        private String name;

        private BUILDING_CUR_COL(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Query parameter names for building GET requests; each constant carries only the key string,
     * and getName returns it unchanged.
     */
    public static enum GET_REQUEST_COLUMNS {
        BUILDING_ID("id"),
        V2("options[v2]"),
        KEYWORDS("keywords"),
        TAGS("tags"),
        PROGRAMME("options[matrix_fields][programme]"),
        MATERIALS("materials"),
        ARCHITECTS("architects"),
        STATUS("status"),
        IS_FEATURED("is_featured"),
        YEARFROM("yearFrom"),
        YEARTO("yearTo"),
        WAF("waf"),
        LATITUDE("lat"),
        LONGITUDE("lon"),
        DISTANCE("dst"),
        ORDERBY("orderby"),
        ORDER("order"),
        PAGE("page"),
        PERPAGE("perPage"),
        OPT_MEDIA("options[media]"),
        OPT_FILES("options[files]"),
        OPT_BUILDINGS_BOOKS("options[buildings_books]"),
        OPT_REFERENCES("options[references]"),
        OPT_COMMENTS("options[comments]"),
        OPT_COMPANIES("options[companies]"),
        OPT_PEOPLE("options[people]"),
        OPT_COLLECTIONS("options[collections]"),
        OPT_MATRIX_FIELDS("options[matrix_fields]"),
        OPT_MATRIX_PROGRAMME("options[matrix_fields][programme]"),
        OPT_SELECT_LAT("options[select][lat]"),
        OPT_SELECT_LON("options[select][lon]"),
        OPT_SELECT_ID("options[select][id]"),
        OPT_SELECT_TITLE("options[select][title]");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Keys read from building GET responses; each constant carries only the key string.
     */
    public static enum GET_RESPONSE_COLUMNS {
        RESULT("result"),
        TOTAL("total"),
        BUILDING_ID("id"),
        TITLE("title"),
        COVER_IMAGE_CACHE("cover_image_cache"),
        COVER_IMAGE_LIST("cover_image_140x140"),
        COVER_IMAGE_FEATURED("cover_image_187x162"),
        COVER_IMAGE("cover_image"),
        COVER_IMAGE_ID("cover_image_id"),
        LOCATION("location"),
        TAGS_CACHE("tags_cache"),
        ADDED_AT("added_at"),
        VIEWS("views"),
        RATING("rating"),
        CUSTOM_URL("custom_url"),
        LAT("lat"),
        LON("lon"),
        IS_FEATURED("is_featured"),
        EDITOR_ID("editor_id"),
        COUNTRY_ID("country_id"),
        TOWN_ID("town_id"),
        COUNTRY("country"),
        TOWN("town"),
        UPDATED_AT("updated_at"),
        MEMBER_ID("member_id"),
        IS_HIDDEN("is_hidden"),
        HIDDEN_DESC("hidden_desc"),
        HIDDEN_EDITOR_ID("hidden_editor_id"),
        DESCRIPTION("description"),
        VERSION("version"),
        DESCRIPTION_ID("description_id"),
        COMPANY_ID("company_id"),
        ARCHITECTS_CACHE("architects_cache"),
        MATERIALS_CACHE("materials_cache"),
        SYSTEM_STATUS("system_status"),
        IS_CHECKED("is_checked"),
        LAST_CHECK("last_check"),
        STATUS_ID("status_id"),
        UPDATED_BY("updated_by"),
        BUILT("built"),
        STATUS("status"),
        BUILD_DATE("build_date"),
        IS_FAVOURITE("is_fav"),
        MATRIX_FIELDS("matrix_fields"),
        MATRIX_PROGRAMME("programme");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }
    
    /**
     * Built once when the class loads, with names in enum declaration order, so it starts
     * {"record_state", "_id", "operation_result", ...} and holds ten entries.
     */
    public static final String[] SQL_QUERY_FIELDS = MapBuilding.getCursorColumnsAsArray();

    /**
     * Local row id from the _id column; only the Cursor constructor and setId assign it, so
     * elsewhere it stays 0.
     */
    private long id;
    private int record_state;
    private int transaction_result;
    private String record_creation_timestamp;
    private String request_url;
    private long building_id;
    private String title;
    private String location;
    private float lat;
    private float lon;
    

    /**
     * Builds a record that is not yet stored, so id stays 0; the int building_id is widened to the
     * long field.
     */
    public MapBuilding(int record_state, int transaction_result,
                    String record_creation_timestamp, String request_url, int building_id,
                    String title, String location, float lat, float lon) {
        this.record_state = record_state;
        this.transaction_result = transaction_result;
        this.record_creation_timestamp = record_creation_timestamp;
        this.request_url = request_url;
        this.building_id = building_id;
        this.title = title;
        this.location = location;
        this.lat = lat;
        this.lon = lon;
    }
    
    /**
     * Only five fields are filled, so record_state and transaction_result stay 0 and the timestamp
     * and url stay null. optInt gives 0 for a missing or non-numeric id, and optString gives ""
     * for a missing title or location. Coordinates are read as strings and then parsed, so both
     * "52.5" and 52.5 in the JSON become 52.5f. A missing or non-numeric lat or lon makes
     * Float.valueOf throw NumberFormatException out of this constructor.
     */
    public MapBuilding(JSONObject record) {
        this.building_id = record.optInt(Building.GET_RESPONSE_COLUMNS.BUILDING_ID.getName());
        this.title= record.optString(Building.GET_RESPONSE_COLUMNS.TITLE.getName());
        this.location= record.optString(Building.GET_RESPONSE_COLUMNS.LOCATION.getName());
        this.lat= Float.valueOf(record.optString(Building.GET_RESPONSE_COLUMNS.LAT.getName()));
        this.lon= Float.valueOf(record.optString(Building.GET_RESPONSE_COLUMNS.LON.getName()));
        
    }

    /**
     * The cursor must sit on a row that contains every column named here, for example one queried
     * with SQL_QUERY_FIELDS. Each column is looked up by name, so the order of the projection does
     * not matter.
     */
    public MapBuilding(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(Building.BUILDING_CUR_COL.ID.getName()));
        this.record_state = c.getInt(c.getColumnIndex(Building.BUILDING_CUR_COL.RECORD_STATE
                .getName()));
        this.transaction_result = c.getInt(c
                .getColumnIndex(Building.BUILDING_CUR_COL.TRANSACTION_RESULT.getName()));
        this.record_creation_timestamp = c.getString(c
                .getColumnIndex(BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName()));
        this.request_url = c.getString(c.getColumnIndex(BUILDING_CUR_COL.REQUEST_URL.getName()));
        this.building_id = c.getInt(c.getColumnIndex(BUILDING_CUR_COL.BUILDING_ID.getName()));
        this.title = c.getString(c.getColumnIndex(BUILDING_CUR_COL.TITLE.getName()));
        this.location = c.getString(c.getColumnIndex(BUILDING_CUR_COL.LOCATION.getName()));
        this.lat = c.getFloat(c.getColumnIndex(BUILDING_CUR_COL.LAT.getName()));
        this.lon = c.getFloat(c.getColumnIndex(BUILDING_CUR_COL.LON.getName()));
    }

    /**
     * The reverse of getContentValues; _id is not read, so id stays 0. getAsInteger and getAsFloat
     * return null for an absent key, and unboxing that null into the int or float field throws
     * NullPointerException, so every numeric key must be present. A missing string key just gives
     * null.
     */
    public MapBuilding(ContentValues values) {
        this.record_state = values
                .getAsInteger(Building.BUILDING_CUR_COL.RECORD_STATE.getName());
        this.transaction_result = values.getAsInteger(Building.BUILDING_CUR_COL.TRANSACTION_RESULT
                .getName());
        this.record_creation_timestamp = values
                .getAsString(Building.BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName());
        this.request_url = values.getAsString(BUILDING_CUR_COL.REQUEST_URL.getName());
        this.building_id = values.getAsInteger(BUILDING_CUR_COL.BUILDING_ID.getName());
        this.title = values.getAsString(BUILDING_CUR_COL.TITLE.getName());
        this.location = values.getAsString(BUILDING_CUR_COL.LOCATION.getName());
        this.lat = values.getAsFloat(BUILDING_CUR_COL.LAT.getName());
        this.lon = values.getAsFloat(BUILDING_CUR_COL.LON.getName());
        
    }

    /**
     * Walks values() in declaration order, so result[i] is the name of the i-th constant; for this
     * enum the array has length 10, beginning "record_state", "_id".
     */
    public static String[] getCursorColumnsAsArray() {
        String[] result = new String[BUILDING_CUR_COL.values().length];
        int i = 0;
        for (BUILDING_CUR_COL value : BUILDING_CUR_COL.values()) {
            result[i++] = value.getName();
        }
        return result;
    }
    
    /**
     * The same loop over Building.BUILDING_MATRIX_CUR_COL, giving that enum's names in its
     * declaration order.
     */
    public static String[] getMatrixCursorColumnsAsArray() {
        String[] result = new String[Building.BUILDING_MATRIX_CUR_COL.values().length];
        int i = 0;
        for (Building.BUILDING_MATRIX_CUR_COL value : Building.BUILDING_MATRIX_CUR_COL.values()) {
            result[i++] = value.getName();
        }
        return result;
    }

    /**
     * Every column except _id is written. An insert with these values therefore gets its row id
     * from AUTOINCREMENT, and an update with them leaves _id unchanged. lat and lon are boxed as
     * Float and building_id as Long.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(Building.BUILDING_CUR_COL.RECORD_STATE.getName(), record_state);
        values.put(Building.BUILDING_CUR_COL.TRANSACTION_RESULT.getName(),
                transaction_result);
        values.put(Building.BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName(),
                record_creation_timestamp);
        values.put(BUILDING_CUR_COL.REQUEST_URL.getName(), request_url);
        values.put(BUILDING_CUR_COL.BUILDING_ID.getName(), building_id);
        values.put(BUILDING_CUR_COL.TITLE.getName(), title);
        values.put(BUILDING_CUR_COL.LOCATION.getName(), location);
        values.put(BUILDING_CUR_COL.LAT.getName(), lat);
        values.put(BUILDING_CUR_COL.LON.getName(), lon);
        return values;
    }


    public long getId() {
        return id;
    }

    /**
     * Attaches a row id to an object that one of the non-Cursor constructors built with id 0.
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

    /**
     * The field is a long, but every constructor reads building_id as an int, so only
     * setBuilding_id can store a value outside the int range.
     */
    public long getBuilding_id() {
        return building_id;
    }

    public void setBuilding_id(long building_id) {
        this.building_id = building_id;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Coordinates are held as float, which keeps about seven significant digits. For 52.520008,
     * steps near 52 are roughly 0.0000038, so about five decimal places survive.
     */
    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    /**
     * Same float precision as lat; values near 13 have steps of about 0.000001, so slightly finer
     * decimals survive than for larger magnitudes.
     */
    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

}
