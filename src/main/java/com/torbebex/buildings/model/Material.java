package com.torbebex.buildings.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * Материалы
 */
public class Material {

    // region GET columns (запрос)
    // Колонки запроса GET на получение данных из сервера
    public static enum GET_REQUEST_COLUMNS {
        /**
         * Query parameter names for the paged GET request. getName() gives the exact key sent to
         * the server; the constant names themselves are never sent.
         */
        PAGE("page"),
        PER_PAGE("perPage"),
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
    // Колонки ответа на запрос GET
    public static enum GET_RESPONSE_COLUMNS {
        /**
         * Keys expected in the GET response JSON. Here MATERIAL_ID is "id", while the
         * MATERIALS_CUR_COL constant of the same name is "material_id".
         */
        RESULT("result"),
        TOTAL("total"),
        MATERIAL_ID("id"),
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

        private GET_RESPONSE_COLUMNS(String val){
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    // endregion

    // region DB columns
    /*

     * Таблица materials...................................................................................
     *
     * создание
     *
     * CREATE TABLE materials ( record_state tinyint, _id INTEGER PRIMARY KEY AUTOINCREMENT, operation_result tinyint, creation_timestamp datetime, request_url nvarchar(150), material_id int, matrix_field_id int, parent_id int, value nvarchar(70), comment nvarchar(70), description nvarchar(200), source nvarchar(70), buildings_count_cache int, is_in_filter nvarchar(70), position int, is_hidden int, matrix_field nvarchar(70), tag nvarchar(70) );
      */

    // Колонки таблицы materials
    public static enum MATERIALS_CUR_COL {
        /**
         * Each string is used to build the CREATE TABLE text, to look up cursor columns and, in
         * the JSON constructor (except MATERIAL_ID), as the JSON key. Changing a string renames
         * all three at once, but an existing database keeps the old column. Declaration order is
         * the order of getCursorColumnsAsArray, so record_state comes first and _id second.
         */
        RECORD_STATE("record_state"), // состояние записи
        ID("_id"), // id в локальной базе

        TRANSACTION_RESULT("operation_result"), // удачность операции

        RECORD_CREATION_TIMESTAMP("creation_timestamp"),
        REQUEST_URL("request_url"), // полный url с адресом и запросом

        // region Данные полученные при запросах

        MATERIAL_ID("material_id"),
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

        // endregion

        private String name;

        private MATERIALS_CUR_COL(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    // endregion

    // region SQL
    ////// ------------------------------------------------------------------------------------------Таблица SQLite список материалов
    public static final String SQL_TABLE_NAME = "materials";
    /**
     * Starts with "( " because it is appended directly after the table name, giving "CREATE TABLE
     * materials( record_state tinyint, ...". SQLite gives nvarchar(n) TEXT affinity and does not
     * enforce the length. tinyint and int get INTEGER affinity, and datetime gets NUMERIC.
     */
    private static final String SQL_CREATE_TABLE_COLUMNS =
            "( " +
                    MATERIALS_CUR_COL.RECORD_STATE.getName() + " tinyint, " +
                    MATERIALS_CUR_COL.ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    /* Результаты запросов к API */
                    MATERIALS_CUR_COL.TRANSACTION_RESULT.getName() + " tinyint, " + // результат транзакции Insert, update,...
                    MATERIALS_CUR_COL.RECORD_CREATION_TIMESTAMP.getName() + " datetime, " + // Время выполнения транзакции
                    MATERIALS_CUR_COL.REQUEST_URL.getName() + " nvarchar(150), " +

                    /// Поля из ответа на GET запрос

                    MATERIALS_CUR_COL.MATERIAL_ID.getName() + " int, " +
                    MATERIALS_CUR_COL.MATRIX_FIELD_ID.getName() + " int, " +
                    MATERIALS_CUR_COL.PARENT_ID.getName() + " int, " +
                    MATERIALS_CUR_COL.VALUE.getName() + " nvarchar(70), " +
                    MATERIALS_CUR_COL.COMMENT.getName() + " nvarchar(70), " +
                    MATERIALS_CUR_COL.DESCRIPTION.getName() + " nvarchar(200), " +
                    MATERIALS_CUR_COL.SOURCE.getName() + " nvarchar(70), " +
                    MATERIALS_CUR_COL.BUILDINGS_COUNT_CACHE.getName() + " int, " +
                    MATERIALS_CUR_COL.IS_IN_FILTER.getName() + " nvarchar(70), " +
                    MATERIALS_CUR_COL.POSITION.getName() + " int, " +
                    MATERIALS_CUR_COL.IS_HIDDEN.getName() + " int, " +
                    MATERIALS_CUR_COL.MATRIX_FIELD.getName() + " nvarchar(70), " +
                    MATERIALS_CUR_COL.TAG.getName() + " nvarchar(70) ); ";

    /**
     * Must stay below SQL_CREATE_TABLE_COLUMNS because static fields initialise top to bottom. The
     * qualified reference Material.SQL_CREATE_TABLE_COLUMNS would still compile above its
     * declaration, but it would read null there and the statement would end in "null".
     */
    public static final String SQL_CREATETE_TABLE = "CREATE TABLE " + SQL_TABLE_NAME + Material.SQL_CREATE_TABLE_COLUMNS;
    /**
     * Projection for queries on this table: 18 names in MATERIALS_CUR_COL order. Querying with it
     * makes every column the Cursor constructor looks up present.
     */
    public static final String[] SQL_QUERY_FIELDS = Material.getCursorColumnsAsArray();

    // endregion

    // region fields

    // region Columns as a fields (поля переменных класса)

    // Поля локальной db, но не API
    private long id;
    /**
     * These fields and id exist only in the local table. The JSON constructor leaves them at 0 or
     * null.
     */
    private int record_state;
    private int transaction_result;
    private String record_creation_timestamp;
    private String request_url;

    // Поля полученные при запросах
    private long material_id;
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

    // endregion

    // endregion

    // region constructors

    /********** ----------------------------------------------------------------------------------------- Конструктор со всеми полями
     * Заполнение всех полей записи
     */
    public Material(long id,
                    int record_state,
                    int transaction_result,
                    String record_creation_timestamp,
                    String request_url,

                    // Поля полученные при запросах
                    long material_id,
                    long matrix_field_id,
                    long parent_id,
                    String value,
                    String comment,
                    String description,
                    String source,
                    long buildings_count_cache,
                    String is_in_filter,
                    long position,
                    int is_hidden,
                    String matrix_field,
                    String tag

    ) {

        // Copies every field unchecked, including the local _id, so this is the form for
        // rebuilding a complete row.
        this.id = id;
        this.record_state = record_state;
        this.transaction_result = transaction_result;
        this.record_creation_timestamp = record_creation_timestamp;
        this.request_url = request_url;
        this.material_id = material_id;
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

    /********** ----------------------------------------------------------------------------------------- Конструктор для JSONObject
     * Заполнение данных из JSON, ключи берутся из колонок таблицы materials
     * @param record JSONObject с одной записью материала
     */
    public Material(JSONObject record) {

        // The material id is read under its response key "id" (GET_RESPONSE_COLUMNS); the other
        // keys come from MATERIALS_CUR_COL, whose names match the response keys. A missing or
        // non-numeric value gives 0 for long and int fields and "" for strings, and org.json
        // coerces a numeric string such as "12" to 12. id, record_state, transaction_result,
        // record_creation_timestamp and request_url are not set and stay 0 or null.
        this.material_id =
                record.optLong(GET_RESPONSE_COLUMNS.MATERIAL_ID.getName());
        this.matrix_field_id =
                record.optLong(MATERIALS_CUR_COL.MATRIX_FIELD_ID.getName());
        this.parent_id =
                record.optLong(MATERIALS_CUR_COL.PARENT_ID.getName());
        this.value =
                record.optString(MATERIALS_CUR_COL.VALUE.getName());
        this.comment =
                record.optString(MATERIALS_CUR_COL.COMMENT.getName());
        this.description =
                record.optString(MATERIALS_CUR_COL.DESCRIPTION.getName());
        this.source =
                record.optString(MATERIALS_CUR_COL.SOURCE.getName());
        this.buildings_count_cache =
                record.optLong(MATERIALS_CUR_COL.BUILDINGS_COUNT_CACHE.getName());
        this.is_in_filter =
                record.optString(MATERIALS_CUR_COL.IS_IN_FILTER.getName());
        this.position =
                record.optLong(MATERIALS_CUR_COL.POSITION.getName());
        this.is_hidden =
                record.optInt(MATERIALS_CUR_COL.IS_HIDDEN.getName());
        this.matrix_field =
                record.optString(MATERIALS_CUR_COL.MATRIX_FIELD.getName());
        this.tag =
                record.optString(MATERIALS_CUR_COL.TAG.getName());
    }

    /********** ----------------------------------------------------------------------------------------- Конструктор для курсора
     * Заполнение данных из курсора бд
     */
    public Material(Cursor c) {

        // The cursor must already be positioned on a row, and its projection must contain every
        // MATERIALS_CUR_COL name. getColumnIndex returns -1 for a missing column, and reading at
        // index -1 fails. SQL_QUERY_FIELDS meets this requirement.
        this.id =
                c.getLong(c.getColumnIndex(MATERIALS_CUR_COL.ID.getName()));
        this.record_state =
                c.getInt(c.getColumnIndex(MATERIALS_CUR_COL.RECORD_STATE.getName()));
        this.transaction_result =
                c.getInt(c.getColumnIndex(MATERIALS_CUR_COL.TRANSACTION_RESULT.getName()));
        this.record_creation_timestamp =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.RECORD_CREATION_TIMESTAMP.getName()));
        this.request_url =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.REQUEST_URL.getName()));
        this.material_id =
                c.getLong(c.getColumnIndex(MATERIALS_CUR_COL.MATERIAL_ID.getName()));
        this.matrix_field_id =
                c.getLong(c.getColumnIndex(MATERIALS_CUR_COL.MATRIX_FIELD_ID.getName()));
        this.parent_id =
                c.getLong(c.getColumnIndex(MATERIALS_CUR_COL.PARENT_ID.getName()));
        this.value =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.VALUE.getName()));
        this.comment =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.COMMENT.getName()));
        this.description =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.DESCRIPTION.getName()));
        this.source =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.SOURCE.getName()));
        this.buildings_count_cache =
                c.getLong(c.getColumnIndex(MATERIALS_CUR_COL.BUILDINGS_COUNT_CACHE.getName()));
        this.is_in_filter =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.IS_IN_FILTER.getName()));
        this.position =
                c.getLong(c.getColumnIndex(MATERIALS_CUR_COL.POSITION.getName()));
        this.is_hidden =
                c.getInt(c.getColumnIndex(MATERIALS_CUR_COL.IS_HIDDEN.getName()));
        this.matrix_field =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.MATRIX_FIELD.getName()));
        this.tag =
                c.getString(c.getColumnIndex(MATERIALS_CUR_COL.TAG.getName()));
    }

        // endregion

        // region getContentValues
        /** Формирование пар значений для вставки (конверт для вставки)
         * @return ContentValues для вставки в sqLite
         */
        public ContentValues getContentValues() {
            // _id is left out so SQLite's AUTOINCREMENT assigns it on insert, and the id field is
            // never written here. Null strings are stored as SQL NULL.
            ContentValues values = new ContentValues();

            // Поля локальной db, но не API
            values.put(MATERIALS_CUR_COL.RECORD_STATE.getName(), this.record_state);
            values.put(MATERIALS_CUR_COL.TRANSACTION_RESULT.getName(), this.transaction_result);
            values.put(MATERIALS_CUR_COL.RECORD_CREATION_TIMESTAMP.getName(), this.record_creation_timestamp);
            values.put(MATERIALS_CUR_COL.REQUEST_URL.getName(), this.request_url);

            // Поля полученные при запросах
            values.put(MATERIALS_CUR_COL.MATERIAL_ID.getName(), this.material_id);
            values.put(MATERIALS_CUR_COL.MATRIX_FIELD_ID.getName(), this.matrix_field_id);
            values.put(MATERIALS_CUR_COL.PARENT_ID.getName(), this.parent_id);
            values.put(MATERIALS_CUR_COL.VALUE.getName(), this.value);
            values.put(MATERIALS_CUR_COL.COMMENT.getName(), this.comment);
            values.put(MATERIALS_CUR_COL.DESCRIPTION.getName(), this.description);
            values.put(MATERIALS_CUR_COL.SOURCE.getName(), this.source);
            values.put(MATERIALS_CUR_COL.BUILDINGS_COUNT_CACHE.getName(), this.buildings_count_cache);
            values.put(MATERIALS_CUR_COL.IS_IN_FILTER.getName(), this.is_in_filter);
            values.put(MATERIALS_CUR_COL.POSITION.getName(), this.position);
            values.put(MATERIALS_CUR_COL.IS_HIDDEN.getName(), this.is_hidden);
            values.put(MATERIALS_CUR_COL.MATRIX_FIELD.getName(), this.matrix_field);
            values.put(MATERIALS_CUR_COL.TAG.getName(), this.tag);

            return values;
        }

        // endregion

        // region getCursorColumnsAsArray
        /******** ------------------------------------------------------------------------------------------ Получение массива из элементов enum
         * для использования, например, в качестве колонок запроса в курсоре
         * @return массив с полями из MATERIALS_CUR_COL*/
        public static String[] getCursorColumnsAsArray() {
            // The array length equals the number of enum constants (18 here), and names follow
            // declaration order. A new constant therefore joins the projection, and through
            // SQL_QUERY_FIELDS the Cursor constructor can read it.
            String[] columnsArray = new String[MATERIALS_CUR_COL.values().length];
            int i = 0;
            for (MATERIALS_CUR_COL val : MATERIALS_CUR_COL.values()) {
                columnsArray[i++] = val.getName();
            }
            return columnsArray;
        }

        // endregion

        // region fields getters and setters

        public long getId() {
            return id;
        }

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

        public long getMaterial_id() {
            return material_id;
        }

        public void setMaterial_id(long material_id) {
            this.material_id = material_id;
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

        // endregion

    } // class Material
