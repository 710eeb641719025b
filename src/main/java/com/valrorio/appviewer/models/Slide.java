/*
 * Holds one slideshow image and its caption, read once from JSON by fromJson.
 */
package com.valrorio.appviewer.models;

import org.json.JSONObject;

/**
 * One image of a slideshow page, with its caption.
 */
public class Slide {
    private String imageUrl;
    private String caption;

    public static Slide fromJson(JSONObject json) {
        Slide slide = new Slide();
        // A missing image gives null, while a missing caption (read from "title") gives an empty
        // string.
        slide.imageUrl = json.optString("image_url", null);
        slide.caption = json.optString("title");
        return slide;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCaption() {
        return caption;
    }
}
