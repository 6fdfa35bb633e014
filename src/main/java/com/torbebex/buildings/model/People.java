/*
 * Maps one person entry of a server response to a row of the SQLite people table. The JSON
 * constructor fills the fields: the person's id and name come from a nested person object, and the
 * building id comes from a nested building object. getContentValues then turns the fields into
 * column-value pairs keyed by GET_RESPONSE_COLUMNS, the same names the CREATE TABLE text uses. The
 * local id and the creation timestamp are not read from JSON and change only through their
 * setters.
 */
package com.torbebex.buildings.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * "person_id": "10990",
 "involvement": "Автор проекта",
 "is_architect": "1",
 "person_roles_string": "Автор"

 */

public class People {

    // region Columns

    // region GET columns (ответ)
    // Колонки ответа на запрос GET
    public static enum GET_RESPONSE_COLUMNS {
        /**
         * Each name is a column of the people table. INVOLVEMENT, IS_ARCHITECT and PERSON_ROLES
         * are also read as top-level JSON keys, while the personId field comes from person.id
         * rather than from the person_id key.
         */
        PEOPLE_ID("person_id"),
        NAME("name"),
        INVOLVEMENT("involvement"),
        IS_ARCHITECT("is_architect"),
        PERSON_ROLES("person_roles_string"),
        BUILDING_ID("building_id"),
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

    // endregion

    // region SQL
    ////// ------------------------------------------------------------------------------------------Таблица SQLite список людей
    public static final String SQL_TABLE_NAME = "people";
    /**
     * _id is filled by SQLite, because getContentValues never puts it; is_architect and
     * building_id are integer columns.
     */
    private static final String SQL_CREATE_TABLE_COLUMNS =
            "( " +

                    GET_RESPONSE_COLUMNS.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName() + " datetime, " +
                    /********************************
                     *  Поля полученные при запросах
                     */
                    GET_RESPONSE_COLUMNS.PEOPLE_ID.getName() + " int, " +
                    GET_RESPONSE_COLUMNS.NAME.getName() + " nvarchar(70), " +
                    GET_RESPONSE_COLUMNS.INVOLVEMENT.getName() + " nvarchar(70), " +
                    GET_RESPONSE_COLUMNS.IS_ARCHITECT.getName() + " integer, " +
                    GET_RESPONSE_COLUMNS.BUILDING_ID.getName() + " integer, " +
                    GET_RESPONSE_COLUMNS.PERSON_ROLES.getName() + " nvarchar(70) );";

    /**
     * The table name and the column list join with no space between them, giving "CREATE TABLE
     * people( _id INTEGER PRIMARY KEY AUTOINCREMENT, ...".
     */
    public static final String SQL_CREATETE_TABLE = "CREATE TABLE " + SQL_TABLE_NAME + People.SQL_CREATE_TABLE_COLUMNS;
    // endregion

    // region fields

    // System fields
    private long id;
    private String record_creation_timestamp;

    // Fields from selects

    private long personId;
    private String name;
    private String involvement;
    private int isArchitect;
    private String personRoles;
    private long buildingId;

    // endregion


    public People(JSONObject record)
    {
        // If the person object is absent, personId stays 0 and name stays null; if it is present,
        // its missing keys give 0 and "".
        JSONObject personObj = record.optJSONObject("person");
        if(personObj!=null)
        {
            this.personId = personObj.optLong("id");
            this.name = personObj.optString("value");
        }

        // If the building object is absent, buildingId stays 0, and getContentValues stores that 0
        // rather than NULL.
        JSONObject buildingObj = record.optJSONObject("building");
        if(buildingObj!=null)
        {
            this.buildingId = buildingObj.optLong("id");
        }

        // optString falls back to "" for a missing key, so involvement and personRoles are never
        // null after this constructor.
        this.involvement = record.optString(GET_RESPONSE_COLUMNS.INVOLVEMENT.getName());
        // optInt coerces a string such as "1" to 1, and gives 0 for a missing or non-numeric
        // value.
        this.isArchitect = record.optInt(GET_RESPONSE_COLUMNS.IS_ARCHITECT.getName());
        this.personRoles = record.optString(GET_RESPONSE_COLUMNS.PERSON_ROLES.getName());
    }


    /**
     * Формирование пар значений для вставки (конверт для вставки)
     * @return ContentValues для вставки в sqLite
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // record_creation_timestamp is null unless setRecord_creation_timestamp was called, and
        // putting null stores SQL NULL in that column.
        values.put(GET_RESPONSE_COLUMNS.RECORD_CREATION_TIMESTAMP.getName(), this.record_creation_timestamp);
        values.put(GET_RESPONSE_COLUMNS.PEOPLE_ID.getName(), this.personId);
        values.put(GET_RESPONSE_COLUMNS.NAME.getName(), this.name);
        values.put(GET_RESPONSE_COLUMNS.BUILDING_ID.getName(), this.buildingId);
        values.put(GET_RESPONSE_COLUMNS.INVOLVEMENT.getName(), this.involvement);
        values.put(GET_RESPONSE_COLUMNS.IS_ARCHITECT.getName(), this.isArchitect);
        values.put(GET_RESPONSE_COLUMNS.PERSON_ROLES.getName(), this.personRoles);

        return values;
    }

    // region Getters and Setters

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

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInvolvement() {
        return involvement;
    }

    public void setInvolvement(String involvement) {
        this.involvement = involvement;
    }

    public int getIsArchitect() {
        return isArchitect;
    }

    public void setIsArchitect(int isArchitect) {
        this.isArchitect = isArchitect;
    }

    public String getPersonRoles() {
        return personRoles;
    }

    public void setPersonRoles(String personRoles) {
        this.personRoles = personRoles;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(long buildingId) {
        this.buildingId = buildingId;
    }

    // endregion

}
