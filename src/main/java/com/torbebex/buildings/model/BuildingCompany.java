/*
 * Wraps one JSON company record and keeps only the string under its "involvement" key, read back
 * through getInvolvement(); it has no table schema or ContentValues form.
 */
package com.torbebex.buildings.model;

import org.json.JSONObject;

/**
 * One entry of a building's "companies" array: a company's involvement in the building, e.g.
 * "Architect, Engineer".
 */
public class BuildingCompany {

    /**
     * The constant's string is the JSON key that the constructor reads.
     */
    public static enum GET_RESPONSE_COLUMNS {
        INVOLVEMENT("involvement");

        private String name;

        private GET_RESPONSE_COLUMNS(String val) {
            name = val;
        }

        public String getName() {
            return name;
        }
    }

    private String involvement;

    /**
     * A missing involvement gives "".
     */
    public BuildingCompany(JSONObject record) {
        this.involvement = record.optString(GET_RESPONSE_COLUMNS.INVOLVEMENT.getName());
    }

    public String getInvolvement() {
        return involvement;
    }
}
