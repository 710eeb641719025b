package com.valrorio.appviewer.models;

import android.graphics.Color;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A placemark with what the app shows of it beyond the map: image, description (HTML), contact
 * details, links and colour, all read from the placemark's JSON.
 */
public class WhitelabelPlacemark {
    private final Placemark placemark;
    private final List<Link> links = new ArrayList<>();

    public WhitelabelPlacemark(Placemark placemark) {
        this.placemark = placemark;
        JSONArray array = json().optJSONArray("links");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject link = array.optJSONObject(i);
                if (link != null) {
                    links.add(Link.fromJson(link));
                }
            }
        }
    }

    public static WhitelabelPlacemark fromJson(JSONObject json, String appId) throws JSONException {
        return new WhitelabelPlacemark(Placemark.fromJSONObject(json, appId));
    }

    private JSONObject json() {
        return placemark.getJSON() != null ? placemark.getJSON() : new JSONObject();
    }

    private String string(String key) {
        return json().optString(key, null);
    }

    public EditorKey getKey() {
        return placemark.getKey();
    }

    public String getName() {
        return placemark.getName();
    }

    public String getType() {
        return placemark.getType();
    }

    public String getTypeName() {
        return placemark.getTypeName();
    }

    public Facility.Type getFacilityType() {
        return Facility.Type.fromValue(placemark.getType());
    }

    /**
     * The placemark's "#rrggbb" colour as a colour int, grey when it has none.
     */
    public int getColor() {
        return Facility.parseColor(json().optString("color"), Color.GRAY);
    }

    public String getImageUrl() {
        return string("image_url");
    }

    /**
     * "full_page" or another image layout; null when none is set.
     */
    public String getImageLayout() {
        return string("image_layout");
    }

    /**
     * The description, as HTML.
     */
    public String getDescription() {
        return string("description");
    }

    public String getEmail() {
        return string("email");
    }

    public String getPhone() {
        return string("phone");
    }

    public String getWebsite() {
        return string("website");
    }

    /**
     * The placemark's links, the same list on every call, so changes made to them stay.
     */
    public List<Link> getLinks() {
        return links;
    }
}
