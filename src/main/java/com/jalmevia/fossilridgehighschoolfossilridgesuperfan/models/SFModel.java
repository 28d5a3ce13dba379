/*
 * Base for the parsed models. It keeps the id string and the JSON helpers, and its constructor
 * calls the overridable updateWithResourceJSON, so a subclass override runs before the subclass
 * constructor body.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.models;

import org.json.JSONObject;

class SFModel {

    private String ID;

    SFModel(JSONObject src) {
        updateWithResourceJSON(src);
    }

    SFModel() {

    }
    @Override
    public String toString() {
        return "SFModel{" +
                "ID='" + ID + '\'' +
                '}';
    }

    /**
     * A key present with a JSON null value counts as absent.
     */
    boolean hasJSONKey(JSONObject src, String key) {
        return (src.has(key) && !src.isNull(key));
    }

    void updateWithResourceJSON(JSONObject src) {
        if (src != null) {
            if (hasJSONKey(src, "id")) setID(src.optString("id"));
        }

    }

    private void setID(String ID) {
        this.ID = ID;
    }
}
