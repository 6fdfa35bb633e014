/*
 * Maps one media record of a server reply onto a row of the local media table. The constructor
 * copies the server fields, including the "value" strings of the nested building and user objects.
 * The caller then fills the local bookkeeping fields (record state, operation result, request URL,
 * creation timestamp) through the setters, and getContentValues turns everything except the local
 * _id into insert values. The same GET_RESPONSE_COLUMNS strings serve as JSON keys, table columns
 * and ContentValues keys, and getCursorColumnsAsArray derives its column list from them. Adding a
 * column therefore means adding an enum constant, a schema entry, a field, a constructor read and
 * a put.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A photo or other media item of a building. It is built from a server JSON object and written to
 * the media table through getContentValues().
 */
public class Media {

    /**
     * Query parameter names for fetching a building's media. The content provider also takes the
     * BUILDING_ID value for the URL path.
     */
    public enum GET_REQUEST_COLUMNS {
        /**
         * These strings are kept apart from GET_RESPONSE_COLUMNS: BUILDING_ID has the string
         * building_id in both enums, but changing one does not change the other.
         */
        BUILDING_ID("building_id"), PAGE("page"), PER_PAGE("per_page");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * RESULT, COUNT and STATUS are keys of the reply only. Every other constant is both a JSON key
     * of a media record and a column of the media table. ID ("_id") is the local row key, while
     * MEDIA_ID ("id") is the server's key. BUILDING_VALUE and USER_VAL are stored from the "value"
     * of the record's nested "building" and "user" objects.
     */
    public enum GET_RESPONSE_COLUMNS {
        /**
         * These three must remain the only reply-only constants, because getCursorColumnsAsArray
         * excludes exactly these and sizes its array as values().length - 3.
         */
        RESULT("result"), COUNT("count"), STATUS("status"),
        /**
         * ID through REQUEST_URL are local bookkeeping columns; the constructor reads none of
         * them, and all except ID are filled through setters.
         */
        ID("_id"), RECORD_STATE("record_state"), TRANSACTION_RESULT("operation_result"),
        RECORD_CREATION_TIMESTAMP("creation_timestamp"), REQUEST_URL("request_url"),
        /**
         * MEDIA_ID uses the JSON key "id" rather than "_id", so the server's key and the local row
         * key sit in separate columns.
         */
        MEDIA_ID("id"), BUILDING_ID("building_id"), BUILDING_VALUE("building_value"),
        FILE_BIG("file_big"), FILE_ACTIVITY("file_activity"), FILE_SMALL("file_small"),
        FILE_THUMBNAIL("file_thumbnail"), FILE_FEATURED("file_featured"), FILE_IPHONE("file_iphone"),
        FILE_ANDROID_FEATURED("file_android_featured"), TITLE("title"), COPYRIGHT("copyright"),
        DESCRIPTION("description"), TYPE("type"), THUMB("thumb"), PARENT_ID("parent_id"),
        CREATED_AT("created_at"), WIDTH("width"), HEIGHT("height"), LINK("link"), POST("post"),
        VCC("vcc"), DURATION("duration"), SHOW_FRAME("show_frame"), ERROR("error"),
        /**
         * Declaration order is the order of names that getCursorColumnsAsArray returns; 37
         * constants give 34 names, from _id to version.
         */
        USER_ID("user_id"), USER_VAL("user_val"), VERSION("version");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Keys of the nested {"id", "value"} objects of a media record.
     */
    private static final String JSON_BUILDING = "building";
    /**
     * Only the "value" of each nested object is read, while building_id and user_id come from the
     * record's top level.
     */
    private static final String JSON_USER = "user";
    private static final String JSON_VALUE = "value";

    public static final String SQL_TABLE_NAME = "media";

    /**
     * The column names are also used unquoted in MediaManager's SQL and in DBConnector's index on
     * building_id, so they must stay the lower-cased constant names.
     */
    public static final String SQL_CREATETE_TABLE = "CREATE TABLE "
            + SQL_TABLE_NAME + "( "
            + GET_RESPONSE_COLUMNS.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GET_RESPONSE_COLUMNS.RECORD_STATE.getName() + " tinyint, "
            + GET_RESPONSE_COLUMNS.TRANSACTION_RESULT.getName() + " tinyint, "
            + GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName() + " datetime, "
            + GET_RESPONSE_COLUMNS.REQUEST_URL.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.MEDIA_ID.getName() + " int, "
            + GET_RESPONSE_COLUMNS.BUILDING_ID.getName() + " int, "
            + GET_RESPONSE_COLUMNS.BUILDING_VALUE.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.FILE_BIG.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.FILE_ACTIVITY.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.FILE_SMALL.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.FILE_THUMBNAIL.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.FILE_FEATURED.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.FILE_IPHONE.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.FILE_ANDROID_FEATURED.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.TITLE.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.COPYRIGHT.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.DESCRIPTION.getName() + " text, "
            + GET_RESPONSE_COLUMNS.TYPE.getName() + " int, "
            + GET_RESPONSE_COLUMNS.THUMB.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.PARENT_ID.getName() + " int, "
            + GET_RESPONSE_COLUMNS.CREATED_AT.getName() + " datetime, "
            + GET_RESPONSE_COLUMNS.WIDTH.getName() + " int, "
            + GET_RESPONSE_COLUMNS.HEIGHT.getName() + " int, "
            + GET_RESPONSE_COLUMNS.LINK.getName() + " nvarchar(200), "
            + GET_RESPONSE_COLUMNS.POST.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.VCC.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.DURATION.getName() + " nvarchar(50), "
            + GET_RESPONSE_COLUMNS.SHOW_FRAME.getName() + " int, "
            + GET_RESPONSE_COLUMNS.ERROR.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.USER_ID.getName() + " int, "
            + GET_RESPONSE_COLUMNS.USER_VAL.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.VERSION.getName() + " int); ";

    /**
     * Set only through setId and never put into ContentValues, so SQLite always assigns _id
     * itself.
     */
    private long id;
    /**
     * record_state and transaction_result stay 0 until their setters run.
     */
    private int record_state;
    private int transaction_result;
    /**
     * record_creation_timestamp and request_url stay null until set, and a null is written as
     * NULL.
     */
    private String record_creation_timestamp;
    private String request_url;

    /**
     * Holds the server's "id", which is separate from the local id above.
     */
    private long media_id;
    private long building_id;
    /**
     * building_value and user_val stay null when the nested object is missing, so the column is
     * NULL for a missing object and "" for an object without a "value".
     */
    private String building_value;
    private String file_big;
    private String file_activity;
    private String file_small;
    private String file_thumbnail;
    private String file_featured;
    private String file_iphone;
    private String file_android_featured;
    private String title;
    private String copyright;
    private String description;
    /**
     * type, width, height, show_frame and version come from optInt, so a missing key is stored as
     * 0 rather than NULL.
     */
    private int type;
    private String thumb;
    /**
     * A missing parent_id is stored as 0.
     */
    private long parent_id;
    private String created_at;
    private int width;
    private int height;
    private String link;
    private String post;
    private String vcc;
    private String duration;
    private int show_frame;
    private String error;
    private long user_id;
    private String user_val;
    private int version;

    /**
     * Missing keys fall back to 0 for numbers and "" for strings. building_value and user_val stay
     * null without their nested objects. The local id and the record state, result, url and
     * timestamp are set by the handler.
     */
    public Media(JSONObject record) {
        // optLong returns 0 for a missing or non-numeric value, so such a record is stored with
        // media_id 0.
        media_id = record.optLong(GET_RESPONSE_COLUMNS.MEDIA_ID.getName());
        building_id = record.optLong(GET_RESPONSE_COLUMNS.BUILDING_ID.getName());
        // optJSONObject returns null both when "building" is absent and when it holds something
        // other than an object, so either case leaves building_value null.
        JSONObject building = record.optJSONObject(JSON_BUILDING);
        if (building != null) {
            building_value = building.optString(JSON_VALUE);
        }
        // optString never returns null, so this column and the other string columns read this way
        // are never NULL when written.
        file_big = record.optString(GET_RESPONSE_COLUMNS.FILE_BIG.getName());
        file_activity = record.optString(GET_RESPONSE_COLUMNS.FILE_ACTIVITY.getName());
        file_small = record.optString(GET_RESPONSE_COLUMNS.FILE_SMALL.getName());
        file_thumbnail = record.optString(GET_RESPONSE_COLUMNS.FILE_THUMBNAIL.getName());
        file_featured = record.optString(GET_RESPONSE_COLUMNS.FILE_FEATURED.getName());
        file_iphone = record.optString(GET_RESPONSE_COLUMNS.FILE_IPHONE.getName());
        file_android_featured = record.optString(GET_RESPONSE_COLUMNS.FILE_ANDROID_FEATURED.getName());
        title = record.optString(GET_RESPONSE_COLUMNS.TITLE.getName());
        copyright = record.optString(GET_RESPONSE_COLUMNS.COPYRIGHT.getName());
        description = record.optString(GET_RESPONSE_COLUMNS.DESCRIPTION.getName());
        type = record.optInt(GET_RESPONSE_COLUMNS.TYPE.getName());
        thumb = record.optString(GET_RESPONSE_COLUMNS.THUMB.getName());
        parent_id = record.optLong(GET_RESPONSE_COLUMNS.PARENT_ID.getName());
        created_at = record.optString(GET_RESPONSE_COLUMNS.CREATED_AT.getName());
        width = record.optInt(GET_RESPONSE_COLUMNS.WIDTH.getName());
        height = record.optInt(GET_RESPONSE_COLUMNS.HEIGHT.getName());
        link = record.optString(GET_RESPONSE_COLUMNS.LINK.getName());
        post = record.optString(GET_RESPONSE_COLUMNS.POST.getName());
        vcc = record.optString(GET_RESPONSE_COLUMNS.VCC.getName());
        duration = record.optString(GET_RESPONSE_COLUMNS.DURATION.getName());
        show_frame = record.optInt(GET_RESPONSE_COLUMNS.SHOW_FRAME.getName());
        error = record.optString(GET_RESPONSE_COLUMNS.ERROR.getName());
        user_id = record.optLong(GET_RESPONSE_COLUMNS.USER_ID.getName());
        // The same null rule as for "building" applies: a missing or non-object "user" leaves
        // user_val null.
        JSONObject user = record.optJSONObject(JSON_USER);
        if (user != null) {
            user_val = user.optString(JSON_VALUE);
        }
        version = record.optInt(GET_RESPONSE_COLUMNS.VERSION.getName());
    }

    /**
     * All columns of the media table, in declaration order (the reply-only RESULT, COUNT and
     * STATUS are left out).
     */
    public static String[] getCursorColumnsAsArray() {
        // Compares by identity against the three reply-only constants and copies the remaining
        // names in declaration order.
        GET_RESPONSE_COLUMNS[] all = GET_RESPONSE_COLUMNS.values();
        // The 3 must equal the number of excluded constants. With 37 constants the array has 34
        // slots and i ends at 34. Excluding a fourth constant would leave a trailing null, and
        // dropping one exclusion would overflow the array.
        String[] result = new String[all.length - 3];
        int i = 0;
        for (GET_RESPONSE_COLUMNS value : all) {
            if (value != GET_RESPONSE_COLUMNS.RESULT && value != GET_RESPONSE_COLUMNS.COUNT
                    && value != GET_RESPONSE_COLUMNS.STATUS) {
                result[i++] = value.getName();
            }
        }
        return result;
    }

    /**
     * _id is left out so SQLite assigns it on insert. A null string is stored as NULL.
     */
    public ContentValues getContentValues() {
        // Keys come from the same enum as the schema, so every key names an existing column, and a
        // schema column with no put here gets SQLite's default, NULL, on insert.
        ContentValues values = new ContentValues();
        // These four values are whatever the setters last set, or 0 and null if the setters were
        // never called, so the setters must run before this method.
        values.put(GET_RESPONSE_COLUMNS.RECORD_STATE.getName(), record_state);
        values.put(GET_RESPONSE_COLUMNS.TRANSACTION_RESULT.getName(), transaction_result);
        values.put(GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName(), record_creation_timestamp);
        values.put(GET_RESPONSE_COLUMNS.REQUEST_URL.getName(), request_url);
        // Long fields go in as Long and int fields as Integer, keeping each field's Java type.
        values.put(GET_RESPONSE_COLUMNS.MEDIA_ID.getName(), media_id);
        values.put(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), building_id);
        // A null building_value or user_val is put as null and so becomes NULL in the column.
        values.put(GET_RESPONSE_COLUMNS.BUILDING_VALUE.getName(), building_value);
        values.put(GET_RESPONSE_COLUMNS.FILE_BIG.getName(), file_big);
        values.put(GET_RESPONSE_COLUMNS.FILE_ACTIVITY.getName(), file_activity);
        values.put(GET_RESPONSE_COLUMNS.FILE_SMALL.getName(), file_small);
        values.put(GET_RESPONSE_COLUMNS.FILE_THUMBNAIL.getName(), file_thumbnail);
        values.put(GET_RESPONSE_COLUMNS.FILE_FEATURED.getName(), file_featured);
        values.put(GET_RESPONSE_COLUMNS.FILE_IPHONE.getName(), file_iphone);
        values.put(GET_RESPONSE_COLUMNS.FILE_ANDROID_FEATURED.getName(), file_android_featured);
        values.put(GET_RESPONSE_COLUMNS.TITLE.getName(), title);
        values.put(GET_RESPONSE_COLUMNS.COPYRIGHT.getName(), copyright);
        values.put(GET_RESPONSE_COLUMNS.DESCRIPTION.getName(), description);
        values.put(GET_RESPONSE_COLUMNS.TYPE.getName(), type);
        values.put(GET_RESPONSE_COLUMNS.THUMB.getName(), thumb);
        values.put(GET_RESPONSE_COLUMNS.PARENT_ID.getName(), parent_id);
        values.put(GET_RESPONSE_COLUMNS.CREATED_AT.getName(), created_at);
        values.put(GET_RESPONSE_COLUMNS.WIDTH.getName(), width);
        values.put(GET_RESPONSE_COLUMNS.HEIGHT.getName(), height);
        values.put(GET_RESPONSE_COLUMNS.LINK.getName(), link);
        values.put(GET_RESPONSE_COLUMNS.POST.getName(), post);
        values.put(GET_RESPONSE_COLUMNS.VCC.getName(), vcc);
        values.put(GET_RESPONSE_COLUMNS.DURATION.getName(), duration);
        values.put(GET_RESPONSE_COLUMNS.SHOW_FRAME.getName(), show_frame);
        values.put(GET_RESPONSE_COLUMNS.ERROR.getName(), error);
        values.put(GET_RESPONSE_COLUMNS.USER_ID.getName(), user_id);
        values.put(GET_RESPONSE_COLUMNS.USER_VAL.getName(), user_val);
        values.put(GET_RESPONSE_COLUMNS.VERSION.getName(), version);
        return values;
    }

    /**
     * Only updates this object; the value never reaches the ContentValues.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setRecord_state(int record_state) {
        this.record_state = record_state;
    }

    public void setTransaction_result(int transaction_result) {
        this.transaction_result = transaction_result;
    }

    /**
     * The string goes unchanged into the datetime column, so the caller decides its format.
     */
    public void setRecord_creation_timestamp(String record_creation_timestamp) {
        this.record_creation_timestamp = record_creation_timestamp;
    }

    /**
     * Written as given into the nvarchar(150) request_url column.
     */
    public void setRequest_url(String request_url) {
        this.request_url = request_url;
    }

}
