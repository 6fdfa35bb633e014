/*
 * Models a building comment across three forms: a server JSON object, a row in the local SQLite
 * "comments" table, and ContentValues used to insert that row. The GET_RESPONSE_COLUMNS names
 * serve both as JSON keys and as column names, so the JSON constructor, the Cursor constructor,
 * getContentValues and the CREATE TABLE text must stay in step when a column is renamed. A typical
 * path is: build from JSON, set the fields the JSON lacks, insert via getContentValues, and later
 * rebuild from a Cursor. Only the Cursor path fills the local id.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

public class Comment {

    /**
     * Request parameter keys for fetching comments. Always send getName(), not the constant name,
     * because the two differ (ORDER_BY is sent as "orderby").
     */
    public enum GET_REQUEST_COLUMNS {
        PAGE("page"), PER_PAGE("per_page"), BUILDING_ID("building_id"), ORDER_BY("orderby");

        private String name;

        private GET_REQUEST_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Mixes JSON keys with local-only columns: ID and RECORD_CREATION_TIMESTAMP exist only in the
     * table, and the JSON constructor reads neither. USER_ID, USER_NAME and USER_IMAGE are looked
     * up inside the nested "user" object, not at the top level. RESULT and COUNT are not used
     * anywhere in this class.
     */
    public enum GET_RESPONSE_COLUMNS {
        RESULT("result"), COUNT("count"), COMMENT_ID("id"), USER_ID(
                "user_id"), USER_NAME("username"), USER_IMAGE("image"), BUILDING_ID(
                "building_id"), TEXT("text"), CREATED_AT("created_at"), ID("_id"), RECORD_CREATION_TIMESTAMP(
                "creation_timestamp");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Keys for posting a comment. Nothing in this class reads them, so they only matter to code
     * that builds the request.
     */
    public enum POST_REQUEST_COLUMNS {
        COMMENT_ID("id"), USER_ID("user_id"), C_TYPE("c_type"), PARENT_ID(
                "parent_id"), BUILDING_ID("building_id"), TITLE("title"), TEXT(
                "text"), NAME("name"), EMAIL("email"), LOCATION("location"), IS_APPROVED(
                "is_approved"), IS_CHECKIN("is_checkin"), RATE("rate");

        private String name;

        private POST_REQUEST_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    public static final String SQL_TABLE_NAME = "comments";

    /**
     * The local _id autoincrements on its own. The server id is kept in the plain id
     * column, so the same server comment can be stored in more than one row.
     */
    public static final String SQL_CREATETE_TABLE = "CREATE TABLE "
            + SQL_TABLE_NAME + "( " + GET_RESPONSE_COLUMNS.ID.getName()
            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName()
            + " datetime, " + GET_RESPONSE_COLUMNS.COMMENT_ID.getName()
            + " int, " + GET_RESPONSE_COLUMNS.USER_ID.getName() + " int, "
            + GET_RESPONSE_COLUMNS.USER_NAME.getName() + " nvarchar(50), "
            + GET_RESPONSE_COLUMNS.USER_IMAGE.getName() + " nvarchar(50), "
            + GET_RESPONSE_COLUMNS.BUILDING_ID.getName() + " int, "
            + GET_RESPONSE_COLUMNS.TEXT.getName() + " nvarchar(150), "
            + GET_RESPONSE_COLUMNS.CREATED_AT.getName() + " datetime); ";

    /**
     * Run in this order. Dropping the table leaves its AUTOINCREMENT counter in sqlite_sequence,
     * and deleting that entry makes _id start again from 1 when the table is re-created.
     */
    public static final String[] SQLS_CLEANUP = {
            "DROP TABLE IF EXISTS " + SQL_TABLE_NAME,
            "DELETE FROM sqlite_sequence WHERE name='" + SQL_TABLE_NAME + "'" };

    /**
     * Local row id. It is 0 unless the object came from a Cursor or setId was called.
     */
    private long id;
    private String record_creation_timestamp;

    /**
     * Server-side comment id, kept apart from the local id above.
     */
    private int comment_id;
    private int user_id;
    private String userName;
    private String userImage;
    private long building_id;
    private String text;
    private String created_at;

    /**
     * The opt* getters never throw. A missing number becomes 0 and a missing string becomes "".
     * building_id, id and record_creation_timestamp are never read here, so set them before
     * inserting if they are needed. When "user" is absent, user_id stays 0 and userName and
     * userImage stay null, not "". For example, {"id":7,"text":"Hi"} gives comment_id 7, text "Hi"
     * and created_at "".
     */
    public Comment(JSONObject response) {
        comment_id = response.optInt(GET_RESPONSE_COLUMNS.COMMENT_ID
                .getName());
        JSONObject userInfo = response.optJSONObject("user");
        if (userInfo != null) {
            user_id = userInfo.optInt(GET_RESPONSE_COLUMNS.USER_ID.getName());
            userName = userInfo
                    .optString(GET_RESPONSE_COLUMNS.USER_NAME.getName());
            userImage = userInfo.optString(GET_RESPONSE_COLUMNS.USER_IMAGE
                    .getName());
        }

        text = response.optString(GET_RESPONSE_COLUMNS.TEXT.getName());
        created_at = response.optString(GET_RESPONSE_COLUMNS.CREATED_AT
                .getName());
    }

    /**
     * The cursor must sit on a row and contain every column named below. getColumnIndex returns -1
     * for a missing column, and the getters then fail.
     */
    public Comment(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(GET_RESPONSE_COLUMNS.ID
                .getName()));
        record_creation_timestamp = cursor.getString(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP
                        .getName()));
        comment_id = cursor.getInt(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.COMMENT_ID.getName()));
        user_id = cursor.getInt(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.USER_ID.getName()));
        userName = cursor.getString(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.USER_NAME.getName()));
        userImage = cursor.getString(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.USER_IMAGE.getName()));
        building_id = cursor.getInt(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.BUILDING_ID.getName()));
        text = cursor.getString(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.TEXT.getName()));
        created_at = cursor.getString(cursor
                .getColumnIndex(GET_RESPONSE_COLUMNS.CREATED_AT.getName()));

    }

    /**
     * Numeric and text fields are copied only when their key is present, so absent keys keep their
     * defaults. record_creation_timestamp is read unconditionally and becomes null when absent.
     * The user name, user image and _id are never read from the values. A present numeric key must
     * hold something getAsInteger can convert, or intValue() is called on null.
     */
    public Comment(ContentValues values) {
        record_creation_timestamp = values
                .getAsString(GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP
                        .getName());
        if (values
                .containsKey(GET_RESPONSE_COLUMNS.COMMENT_ID.getName())) {
            this.comment_id = values.getAsInteger(
                    GET_RESPONSE_COLUMNS.COMMENT_ID.getName()).intValue();
        }

        if (values.containsKey(GET_RESPONSE_COLUMNS.USER_ID.getName())) {
            this.user_id = values.getAsInteger(
                    GET_RESPONSE_COLUMNS.USER_ID.getName()).intValue();
        }

        if (values
                .containsKey(GET_RESPONSE_COLUMNS.BUILDING_ID.getName())) {
            this.building_id = values.getAsInteger(
                    GET_RESPONSE_COLUMNS.BUILDING_ID.getName()).intValue();
        }

        if (values.containsKey(GET_RESPONSE_COLUMNS.TEXT.getName())) {
            text = values
                    .getAsString(GET_RESPONSE_COLUMNS.TEXT.getName());
        }

        if (values.containsKey(GET_RESPONSE_COLUMNS.CREATED_AT.getName())) {
            created_at = values.getAsString(GET_RESPONSE_COLUMNS.CREATED_AT
                    .getName());
        }
    }

    /**
     * Every column is written except _id, so the database assigns it on insert. Null strings, such
     * as an unset record_creation_timestamp, are stored as SQL NULL.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName(),
                record_creation_timestamp);
        values.put(GET_RESPONSE_COLUMNS.COMMENT_ID.getName(), comment_id);
        values.put(GET_RESPONSE_COLUMNS.USER_ID.getName(), user_id);
        values.put(GET_RESPONSE_COLUMNS.USER_NAME.getName(), userName);
        values.put(GET_RESPONSE_COLUMNS.USER_IMAGE.getName(), userImage);
        values.put(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), building_id);
        values.put(GET_RESPONSE_COLUMNS.TEXT.getName(), text);
        values.put(GET_RESPONSE_COLUMNS.CREATED_AT.getName(), created_at);

        return values;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRecord_creation_timestamp() {
        return record_creation_timestamp;
    }

    public void setRecord_creation_timestamp(String record_creation_timestamp) {
        this.record_creation_timestamp = record_creation_timestamp;
    }

    public int getComment_id() {
        return comment_id;
    }

    public void setComment_id(int comment_id) {
        this.comment_id = comment_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public long getBuilding_id() {
        return building_id;
    }

    public void setBuilding_id(long building_id) {
        this.building_id = building_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

}
