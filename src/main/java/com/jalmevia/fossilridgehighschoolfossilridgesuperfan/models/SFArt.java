/*
 * Holds one art record read from a JSONObject: category, name, media, height, width and
 * orientation, plus the id kept by SFModel. The constructor hands the object to SFModel, whose
 * constructor already dispatches to the override here, and then calls the override again, so each
 * present key is read twice with the same result. All setters are private, so fields change only
 * through updateWithResourceJSON, and only media, height and width have public getters.
 */
package com.jalmevia.fossilridgehighschoolfossilridgesuperfan.models;

import org.json.JSONObject;

public class SFArt extends SFModel {

    private String category;
    private String name;
    private String media;
    private int height;
    private int width;
    private String orientation;

    /**
     * The fields have no initializers, so values set while the superclass constructor runs this
     * class's override are not reset afterwards.
     */
    public SFArt(JSONObject src) {
        super(src);
        updateWithResourceJSON(src);
    }

    /**
     * SFModel reads the id first. A key that is missing or JSON null leaves its field unchanged. A
     * height or width that is not a number reads as 0 through optInt.
     */
    @Override
    void updateWithResourceJSON(JSONObject src) {

        super.updateWithResourceJSON(src);

        if (src != null) {
            if (hasJSONKey(src, "category")) setCategory(src.optString("category"));

            if (hasJSONKey(src, "name")) setName(src.optString("name"));

            if (hasJSONKey(src, "media")) setMedia(src.optString("media"));

            if (hasJSONKey(src, "height")) setHeight(src.optInt("height"));

            if (hasJSONKey(src, "width")) setWidth(src.optInt("width"));

            if (hasJSONKey(src, "orientation")) setOrientation(src.optString("orientation"));
        }
    }

    @Override
    public String toString() {
        // SFModel's text is appended last, so the id follows the art fields.
        return "SFArt{" +
                "category='" + category + '\'' +
                ", name='" + name + '\'' +
                ", media='" + media + '\'' +
                ", height=" + height +
                ", width=" + width +
                ", orientation='" + orientation + '\'' +
                "} " + super.toString();
    }

    private void setCategory(String category) {
        this.category = category;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getMedia() {
        return media;
    }

    private void setMedia(String media) {
        this.media = media;
    }

    public int getHeight() {
        return height;
    }

    private void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    private void setWidth(int width) {
        this.width = width;
    }

    private void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
