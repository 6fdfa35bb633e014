/*
 * Converts one building between a server JSON record, a Cursor row and a ContentValues set, and
 * writes it back as ContentValues through getContentValues. The enums name the table columns,
 * request parameters and JSON keys that these conversions share. The CREATE strings are built from
 * the column enums, so a new column needs a constant, a field, and lines in each constructor and
 * in getContentValues. Bookkeeping columns and the local id come in through the setters before
 * writing.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * A building as the api-2 building lists and the building profile send it. The same column set is
 * used by six tables (buildings, favourite_buildings, featured_buildings, nearby_buildings,
 * buildings_search, waf_inside_buildings), because one getContentValues() is written into all of
 * them. A building's programme and other details live in the buildings_matrix table.
 */
public class Building {

    /**
     * Name of the main table only; the other tables are named inline in their own CREATE strings.
     */
    public final static String SQL_TABLE_NAME = "buildings";

    /**
     * SQLite keeps declared types only as affinities. nvarchar(n) gives TEXT with no length limit,
     * tinyint and int give INTEGER, float gives REAL and datetime gives NUMERIC, so the bracketed
     * lengths are never enforced.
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
            + BUILDING_CUR_COL.LON.getName() + " float,"
            + BUILDING_CUR_COL.ARCHITECT.getName() + " nvarchar(200),"
            + BUILDING_CUR_COL.COUNTRY_ID.getName() + " int,"
            + BUILDING_CUR_COL.COUNTRY_VAL.getName() + " nvarchar(70),"
            + BUILDING_CUR_COL.TOWN_ID.getName() + " int,"
            + BUILDING_CUR_COL.TOWN_VAL.getName() + " nvarchar(70),"
            + BUILDING_CUR_COL.COVER_IMAGE_ID.getName() + " int,"
            + BUILDING_CUR_COL.COVER_IMAGE_LIST.getName() + " nvarchar(200),"
            + BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName() + " nvarchar(200),"
            + BUILDING_CUR_COL.COVER_IMAGE_BIG.getName() + " nvarchar(200),"
            + BUILDING_CUR_COL.IS_FAVOURITE.getName() + " int,"
            + BUILDING_CUR_COL.DESCRIPTION.getName() + " text,"
            + BUILDING_CUR_COL.DESCRIPTION_LINK.getName() + " nvarchar(200),"
            + BUILDING_CUR_COL.BUILT_YEAR.getName() + " nvarchar(20),"
            + BUILDING_CUR_COL.COMMENTS_COUNT.getName() + " int,"
            + BUILDING_CUR_COL.DISTANCE.getName() + " float"
            + ");";

    /**
     * Has no _id column and no key; a row is tied to its building only through matrix_building_id.
     */
    private static final String SQL_CREATE_TABLE_MATRIX_COLUMNS = "( "
            + BUILDING_MATRIX_CUR_COL.MATRIX_ID.getName() + " int, "
            + BUILDING_MATRIX_CUR_COL.MATRIX_BUILDING_ID.getName() + " int, "
            + BUILDING_MATRIX_CUR_COL.MATRIX_TYPE.getName() + " nvarchar(70), "
            + BUILDING_MATRIX_CUR_COL.MATRIX_VALUE.getName() + " nvarchar(150), "
            + BUILDING_MATRIX_CUR_COL.MATRIX_SUB_VALUE.getName() + " nvarchar(150)"
            + ");";

    /**
     * These must stay below the column strings, because static fields initialise top to bottom.
     */
    public final static String SQL_CREATETE_TABLE = "CREATE TABLE "
            + SQL_TABLE_NAME + SQL_CREATE_TABLE_COLUMNS;
    /**
     * Same columns as buildings, so rows from any of these tables fit the Cursor constructor and
     * getCursorColumnsAsArray.
     */
    public final static String SQL_CREATETE_TABLE_FAVOURITES = "CREATE TABLE favourite_buildings"
            + SQL_CREATE_TABLE_COLUMNS;
    public final static String SQL_CREATETE_TABLE_FEATURED = "CREATE TABLE featured_buildings"
            + SQL_CREATE_TABLE_COLUMNS;
    public final static String SQL_CREATETE_TABLE_NEARBY = "CREATE TABLE nearby_buildings"
            + SQL_CREATE_TABLE_COLUMNS;
    public final static String SQL_CREATETE_TABLE_SEARCH = "CREATE TABLE buildings_search"
            + SQL_CREATE_TABLE_COLUMNS;
    public final static String SQL_CREATETE_TABLE_WAF_INSIDE = "CREATE TABLE waf_inside_buildings"
            + SQL_CREATE_TABLE_COLUMNS;
    /**
     * Uses the matrix column set, which getMatrixCursorColumnsAsArray lists.
     */
    public final static String SQL_CREATETE_TABLE_MATRIX = "CREATE TABLE buildings_matrix"
            + SQL_CREATE_TABLE_MATRIX_COLUMNS;

    /**
     * Enumerates columns available in cursor adapters for given model.
     * IMPORTANT: order of enum items should be same as order of items in
     * SQL_CREATE_TABLE_COLUMNS !!!
     * Some queries concatenate a constant itself rather than its name, which works only because
     * every name is the lower-cased constant name (SQLite ignores the case of identifiers).
     */
    public static enum BUILDING_CUR_COL {
        /**
         * The declaration order here must match the column order of the CREATE string above.
         */
        RECORD_STATE("record_state"),
        /**
         * Android's CursorAdapter requires a column named "_id", so this name must stay as it is.
         */
        ID("_id"),
        /**
         * The name differs from the lower-cased constant, so only getName gives the real column;
         * the same holds for ID and RECORD_CREATION_TIMESTAMP.
         */
        TRANSACTION_RESULT("operation_result"),
        RECORD_CREATION_TIMESTAMP("creation_timestamp"),
        REQUEST_URL("request_url"),
        /**
         * Server id of the building, separate from the local _id. The profile screen looks rows up
         * by this value.
         */
        BUILDING_ID("building_id"),
        TITLE("title"),
        LOCATION("location"),
        /**
         * LAT and LON are stored as float, so a coordinate keeps only about seven significant
         * digits; 51.5073509 is read back near 51.50735.
         */
        LAT("lat"),
        LON("lon"),
        ARCHITECT("architect"),
        COUNTRY_ID("country_id"),
        COUNTRY_VAL("country_val"),
        TOWN_ID("town_id"),
        TOWN_VAL("town_val"),
        COVER_IMAGE_ID("cover_image_id"),
        COVER_IMAGE_LIST("cover_image_list"),
        COVER_IMAGE_FEATURED("cover_image_featured"),
        COVER_IMAGE_BIG("cover_image_big"),
        /**
         * Numeric flag rather than a boolean; the JSON constructor leaves it at 0 when is_fav is
         * absent.
         */
        IS_FAVOURITE("is_favourite"),
        DESCRIPTION("description"),
        DESCRIPTION_LINK("description_link"),
        /**
         * Text column, so a year arrives and leaves as a string.
         */
        BUILT_YEAR("built_year"),
        COMMENTS_COUNT("comments_count"),
        /**
         * Miles from the position sent with a nearby request.
         */
        DISTANCE("distance");

        /**
         * The exact column name used in SQL and in ContentValues keys.
         */
        private String name;

        private BUILDING_CUR_COL(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Columns of buildings_matrix: one row per programme tag or detail value of a building. The
     * type is the key under matrix_fields ("programme", "status", ...), the id is the value's
     * server id.
     */
    public static enum BUILDING_MATRIX_CUR_COL {
        /**
         * The five matrix names, in the order of the matrix CREATE string.
         */
        MATRIX_ID("matrix_id"),
        MATRIX_BUILDING_ID("matrix_building_id"),
        MATRIX_TYPE("matrix_type"),
        MATRIX_VALUE("matrix_value"),
        MATRIX_SUB_VALUE("matrix_sub_value");

        private String name;

        private BUILDING_MATRIX_CUR_COL(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Bracketed names form nested query parameters, for example "options[select][lat]". PROGRAMME
     * and OPT_MATRIX_PROGRAMME map to the same key, so setting both sends that parameter twice.
     * REQUEST_NO_CACHE is a local flag that the content provider swallows and never sends; bID is
     * the form field of the favourites DELETE body.
     */
    public static enum GET_REQUEST_COLUMNS {
        /**
         * The same server id is sent as "id" in queries (this constant) and as "building_id" in
         * the favourites body (bID).
         */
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
        /**
         * Plain lat and lon parameters, separate from the options[select] fields below.
         */
        LATITUDE("lat"),
        LONGITUDE("lon"),
        /**
         * Sent as "dst", unlike the "distance" column and JSON key.
         */
        DISTANCE("dst"),
        ORDERBY("orderby"),
        ORDER("order"),
        PAGE("page"),
        /**
         * Camel-cased on the wire, like yearFrom and yearTo.
         */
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
        OPT_SELECT_TITLE("options[select][title]"),
        REQUEST_NO_CACHE("request_no_cache"),
        bID("building_id");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * These are the JSON keys of a list reply (RESULT, COUNT) and of one building record. COUNTRY,
     * TOWN and every array under MATRIX_FIELDS hold {"id", "value"} objects, read with ITEM_ID and
     * ITEM_VALUE.
     */
    public static enum GET_RESPONSE_COLUMNS {
        /**
         * RESULT and COUNT belong to the list reply; the other keys are read inside each building
         * record.
         */
        RESULT("result"),
        COUNT("count"),
        /**
         * BUILDING_ID and ITEM_ID are both "id", read at two levels: the record itself and a
         * nested {"id", "value"} item.
         */
        BUILDING_ID("id"),
        TITLE("title"),
        LOCATION("location"),
        LAT("lat"),
        LON("lon"),
        DISTANCE("distance"),
        ARCHITECTS_CACHE("architects_cache"),
        COUNTRY_ID("country_id"),
        COUNTRY("country"),
        TOWN_ID("town_id"),
        TOWN("town"),
        COVER_IMAGE_ID("cover_image_id"),
        /**
         * The 140x140 cover is stored in cover_image_list, and COVER_IMAGE below goes to
         * cover_image_big.
         */
        COVER_IMAGE_LIST("cover_image_140x140"),
        COVER_IMAGE_FEATURED("cover_image_featured"),
        COVER_IMAGE("cover_image"),
        /**
         * The server's is_fav key is stored as the is_favourite column.
         */
        IS_FAVOURITE("is_fav"),
        DESCRIPTION("description"),
        DESCRIPTION_LINK("description_link"),
        BUILT("built"),
        COMMENTS_COUNT("comments_count"),
        /**
         * The JSON constructor does not read this key, so matrix values never reach these columns.
         */
        MATRIX_FIELDS("matrix_fields"),
        ITEM_ID("id"),
        ITEM_VALUE("value");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            this.name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Local row id (_id). It stays 0 for objects built from JSON or ContentValues until setId is
     * called.
     */
    private long id;
    private int record_state;
    private int transaction_result;
    private String record_creation_timestamp;
    private String request_url;
    /**
     * Server id, read from the JSON "id" key or the building_id column.
     */
    private long building_id;
    private String title;
    private String location;
    private float lat;
    private float lon;
    private String architect;
    private long country_id;
    private String country_val;
    private long town_id;
    private String town_val;
    private long cover_image_id;
    private String cover_image_list;
    private String cover_image_featured;
    private String cover_image_big;
    /**
     * Stored as a number, 0 when the building is not a favourite or the value is missing.
     */
    private int is_favourite;
    private String description;
    private String description_link;
    /**
     * Kept as text; optString turns a JSON number such as 1998 into "1998".
     */
    private String built_year;
    private int comments_count;
    /**
     * 0 when a reply carries no distance.
     */
    private float distance;

    /**
     * Reads one record with opt accessors, so it never throws: a missing number gives 0 and a
     * missing string gives "" (a JSON null gives the text "null", which the screens test for).
     * Country and town names come from the nested {"id", "value"} objects and stay "" without
     * them. The local id and the record state, result, url and timestamp are set by the handler.
     */
    public Building(JSONObject record) {
        // optLong gives 0 when "id" is missing, so such a record is stored with building_id 0.
        this.building_id = record.optLong(GET_RESPONSE_COLUMNS.BUILDING_ID.getName());
        this.title = record.optString(GET_RESPONSE_COLUMNS.TITLE.getName());
        this.location = record.optString(GET_RESPONSE_COLUMNS.LOCATION.getName());
        // The explicit default 0 makes a missing coordinate read as 0.0, the same as a real point
        // at 0.
        this.lat = (float) record.optDouble(GET_RESPONSE_COLUMNS.LAT.getName(), 0);
        this.lon = (float) record.optDouble(GET_RESPONSE_COLUMNS.LON.getName(), 0);
        this.architect = record.optString(GET_RESPONSE_COLUMNS.ARCHITECTS_CACHE.getName());
        this.country_id = record.optLong(GET_RESPONSE_COLUMNS.COUNTRY_ID.getName());
        JSONObject country = record.optJSONObject(GET_RESPONSE_COLUMNS.COUNTRY.getName());
        // An absent country object and an object without "value" both give "".
        this.country_val = country != null ? country.optString(GET_RESPONSE_COLUMNS.ITEM_VALUE.getName()) : "";
        this.town_id = record.optLong(GET_RESPONSE_COLUMNS.TOWN_ID.getName());
        JSONObject town = record.optJSONObject(GET_RESPONSE_COLUMNS.TOWN.getName());
        this.town_val = town != null ? town.optString(GET_RESPONSE_COLUMNS.ITEM_VALUE.getName()) : "";
        this.cover_image_id = record.optLong(GET_RESPONSE_COLUMNS.COVER_IMAGE_ID.getName());
        this.cover_image_list = record.optString(GET_RESPONSE_COLUMNS.COVER_IMAGE_LIST.getName());
        this.cover_image_featured = record.optString(GET_RESPONSE_COLUMNS.COVER_IMAGE_FEATURED.getName());
        // The "cover_image" key fills cover_image_big.
        this.cover_image_big = record.optString(GET_RESPONSE_COLUMNS.COVER_IMAGE.getName());
        this.is_favourite = record.optInt(GET_RESPONSE_COLUMNS.IS_FAVOURITE.getName());
        this.description = record.optString(GET_RESPONSE_COLUMNS.DESCRIPTION.getName());
        this.description_link = record.optString(GET_RESPONSE_COLUMNS.DESCRIPTION_LINK.getName());
        this.built_year = record.optString(GET_RESPONSE_COLUMNS.BUILT.getName());
        this.comments_count = record.optInt(GET_RESPONSE_COLUMNS.COMMENTS_COUNT.getName());
        // 0 when the record has no distance key.
        this.distance = (float) record.optDouble(GET_RESPONSE_COLUMNS.DISTANCE.getName(), 0);
    }

    /**
     * Columns are looked up by name, so every column must be in the projection;
     * getCursorColumnsAsArray() gives them all.
     */
    public Building(Cursor c) {
        // Each column is found by name, so the order of the projection does not matter.
        this.id = c.getLong(c.getColumnIndex(BUILDING_CUR_COL.ID.getName()));
        this.record_state = c.getInt(c.getColumnIndex(BUILDING_CUR_COL.RECORD_STATE.getName()));
        this.transaction_result = c.getInt(c.getColumnIndex(BUILDING_CUR_COL.TRANSACTION_RESULT.getName()));
        // The timestamp is read back as the text it was stored as.
        this.record_creation_timestamp = c.getString(c
                .getColumnIndex(BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName()));
        this.request_url = c.getString(c.getColumnIndex(BUILDING_CUR_COL.REQUEST_URL.getName()));
        this.building_id = c.getLong(c.getColumnIndex(BUILDING_CUR_COL.BUILDING_ID.getName()));
        this.title = c.getString(c.getColumnIndex(BUILDING_CUR_COL.TITLE.getName()));
        this.location = c.getString(c.getColumnIndex(BUILDING_CUR_COL.LOCATION.getName()));
        // getFloat reads the REAL columns lat, lon and distance back as float.
        this.lat = c.getFloat(c.getColumnIndex(BUILDING_CUR_COL.LAT.getName()));
        this.lon = c.getFloat(c.getColumnIndex(BUILDING_CUR_COL.LON.getName()));
        this.architect = c.getString(c.getColumnIndex(BUILDING_CUR_COL.ARCHITECT.getName()));
        this.country_id = c.getLong(c.getColumnIndex(BUILDING_CUR_COL.COUNTRY_ID.getName()));
        this.country_val = c.getString(c.getColumnIndex(BUILDING_CUR_COL.COUNTRY_VAL.getName()));
        this.town_id = c.getLong(c.getColumnIndex(BUILDING_CUR_COL.TOWN_ID.getName()));
        this.town_val = c.getString(c.getColumnIndex(BUILDING_CUR_COL.TOWN_VAL.getName()));
        this.cover_image_id = c.getLong(c.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_ID.getName()));
        this.cover_image_list = c.getString(c.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_LIST.getName()));
        this.cover_image_featured = c.getString(c.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName()));
        this.cover_image_big = c.getString(c.getColumnIndex(BUILDING_CUR_COL.COVER_IMAGE_BIG.getName()));
        this.is_favourite = c.getInt(c.getColumnIndex(BUILDING_CUR_COL.IS_FAVOURITE.getName()));
        this.description = c.getString(c.getColumnIndex(BUILDING_CUR_COL.DESCRIPTION.getName()));
        this.description_link = c.getString(c.getColumnIndex(BUILDING_CUR_COL.DESCRIPTION_LINK.getName()));
        this.built_year = c.getString(c.getColumnIndex(BUILDING_CUR_COL.BUILT_YEAR.getName()));
        this.comments_count = c.getInt(c.getColumnIndex(BUILDING_CUR_COL.COMMENTS_COUNT.getName()));
        this.distance = c.getFloat(c.getColumnIndex(BUILDING_CUR_COL.DISTANCE.getName()));
    }

    /**
     * Keys are BUILDING_CUR_COL names. A missing string stays null and a missing number stays 0;
     * the id is not read.
     */
    public Building(ContentValues values) {
        // The helpers below turn a missing or null number into 0; strings are read directly with
        // getAsString.
        this.record_state = intValue(values, BUILDING_CUR_COL.RECORD_STATE);
        this.transaction_result = intValue(values, BUILDING_CUR_COL.TRANSACTION_RESULT);
        // getAsString gives null when the key is absent.
        this.record_creation_timestamp = values.getAsString(BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName());
        this.request_url = values.getAsString(BUILDING_CUR_COL.REQUEST_URL.getName());
        this.building_id = longValue(values, BUILDING_CUR_COL.BUILDING_ID);
        this.title = values.getAsString(BUILDING_CUR_COL.TITLE.getName());
        this.location = values.getAsString(BUILDING_CUR_COL.LOCATION.getName());
        this.lat = floatValue(values, BUILDING_CUR_COL.LAT);
        this.lon = floatValue(values, BUILDING_CUR_COL.LON);
        this.architect = values.getAsString(BUILDING_CUR_COL.ARCHITECT.getName());
        this.country_id = longValue(values, BUILDING_CUR_COL.COUNTRY_ID);
        this.country_val = values.getAsString(BUILDING_CUR_COL.COUNTRY_VAL.getName());
        this.town_id = longValue(values, BUILDING_CUR_COL.TOWN_ID);
        this.town_val = values.getAsString(BUILDING_CUR_COL.TOWN_VAL.getName());
        this.cover_image_id = longValue(values, BUILDING_CUR_COL.COVER_IMAGE_ID);
        this.cover_image_list = values.getAsString(BUILDING_CUR_COL.COVER_IMAGE_LIST.getName());
        this.cover_image_featured = values.getAsString(BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName());
        this.cover_image_big = values.getAsString(BUILDING_CUR_COL.COVER_IMAGE_BIG.getName());
        this.is_favourite = intValue(values, BUILDING_CUR_COL.IS_FAVOURITE);
        this.description = values.getAsString(BUILDING_CUR_COL.DESCRIPTION.getName());
        this.description_link = values.getAsString(BUILDING_CUR_COL.DESCRIPTION_LINK.getName());
        this.built_year = values.getAsString(BUILDING_CUR_COL.BUILT_YEAR.getName());
        this.comments_count = intValue(values, BUILDING_CUR_COL.COMMENTS_COUNT);
        this.distance = floatValue(values, BUILDING_CUR_COL.DISTANCE);
    }

    /**
     * For example, an absent key makes getAsInteger return null, which becomes 0, while a stored 3
     * stays 3.
     */
    private static int intValue(ContentValues values, BUILDING_CUR_COL column) {
        Integer value = values.getAsInteger(column.getName());
        return value != null ? value : 0;
    }

    /**
     * Same rule as intValue, for long columns.
     */
    private static long longValue(ContentValues values, BUILDING_CUR_COL column) {
        Long value = values.getAsLong(column.getName());
        return value != null ? value : 0;
    }

    /**
     * Same rule as intValue, for float columns.
     */
    private static float floatValue(ContentValues values, BUILDING_CUR_COL column) {
        Float value = values.getAsFloat(column.getName());
        return value != null ? value : 0;
    }

    /**
     * The result has one entry per enum constant, in declaration order. For example, index 0 is
     * "record_state" and index 1 is "_id".
     */
    public static String[] getCursorColumnsAsArray() {
        // The result has 25 entries, one per column of the CREATE string.
        String[] result = new String[BUILDING_CUR_COL.values().length];
        int i = 0;
        for (BUILDING_CUR_COL value : BUILDING_CUR_COL.values()) {
            result[i++] = value.getName();
        }
        return result;
    }

    /**
     * Same for the five matrix columns, from matrix_id to matrix_sub_value.
     */
    public static String[] getMatrixCursorColumnsAsArray() {
        String[] result = new String[BUILDING_MATRIX_CUR_COL.values().length];
        int i = 0;
        for (BUILDING_MATRIX_CUR_COL value : BUILDING_MATRIX_CUR_COL.values()) {
            result[i++] = value.getName();
        }
        return result;
    }

    /**
     * The id is left out so that an insert lets AUTOINCREMENT assign it. Every other column is
     * always written, including null strings.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(BUILDING_CUR_COL.RECORD_STATE.getName(), record_state);
        values.put(BUILDING_CUR_COL.TRANSACTION_RESULT.getName(), transaction_result);
        values.put(BUILDING_CUR_COL.RECORD_CREATION_TIMESTAMP.getName(), record_creation_timestamp);
        values.put(BUILDING_CUR_COL.REQUEST_URL.getName(), request_url);
        // Written on every insert, so rows can later be found by server id.
        values.put(BUILDING_CUR_COL.BUILDING_ID.getName(), building_id);
        values.put(BUILDING_CUR_COL.TITLE.getName(), title);
        values.put(BUILDING_CUR_COL.LOCATION.getName(), location);
        // lat and lon go in as Float, which SQLite stores in the REAL column.
        values.put(BUILDING_CUR_COL.LAT.getName(), lat);
        values.put(BUILDING_CUR_COL.LON.getName(), lon);
        values.put(BUILDING_CUR_COL.ARCHITECT.getName(), architect);
        values.put(BUILDING_CUR_COL.COUNTRY_ID.getName(), country_id);
        values.put(BUILDING_CUR_COL.COUNTRY_VAL.getName(), country_val);
        values.put(BUILDING_CUR_COL.TOWN_ID.getName(), town_id);
        values.put(BUILDING_CUR_COL.TOWN_VAL.getName(), town_val);
        values.put(BUILDING_CUR_COL.COVER_IMAGE_ID.getName(), cover_image_id);
        values.put(BUILDING_CUR_COL.COVER_IMAGE_LIST.getName(), cover_image_list);
        values.put(BUILDING_CUR_COL.COVER_IMAGE_FEATURED.getName(), cover_image_featured);
        values.put(BUILDING_CUR_COL.COVER_IMAGE_BIG.getName(), cover_image_big);
        values.put(BUILDING_CUR_COL.IS_FAVOURITE.getName(), is_favourite);
        values.put(BUILDING_CUR_COL.DESCRIPTION.getName(), description);
        values.put(BUILDING_CUR_COL.DESCRIPTION_LINK.getName(), description_link);
        values.put(BUILDING_CUR_COL.BUILT_YEAR.getName(), built_year);
        values.put(BUILDING_CUR_COL.COMMENTS_COUNT.getName(), comments_count);
        values.put(BUILDING_CUR_COL.DISTANCE.getName(), distance);
        return values;
    }

    /**
     * The only way to set id; getContentValues never writes it.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Together with the three setters below, this fills the bookkeeping columns that neither the
     * JSON record nor the screens provide.
     */
    public void setRecord_state(int record_state) {
        this.record_state = record_state;
    }

    public void setTransaction_result(int transaction_result) {
        this.transaction_result = transaction_result;
    }

    public void setRecord_creation_timestamp(String record_creation_timestamp) {
        this.record_creation_timestamp = record_creation_timestamp;
    }

    public void setRequest_url(String request_url) {
        this.request_url = request_url;
    }

    /**
     * Only these fields have getters; the other fields leave the object only through
     * getContentValues.
     */
    public long getBuilding_id() {
        return building_id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public long getCountryId() {
        return country_id;
    }

    public String getCountryVal() {
        return country_val;
    }

    public long getTownId() {
        return town_id;
    }

    public String getTownVal() {
        return town_val;
    }

    public String getCoverImageBig() {
        return cover_image_big;
    }

    /**
     * A value set here is stored by the next write of getContentValues.
     */
    public void setIsFavourite(int is_favourite) {
        this.is_favourite = is_favourite;
    }

}
