package com.valrorio.appviewer.app;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

/**
 * The key, name and state of a location: of an app itself (read from the app's JSON) or of the
 * location group it belongs to ({"id","name"}).
 */
public class LocationInfo {
    private EditorKey key;
    private String name;
    private String urlName;
    private boolean published;
    private boolean locked;
    private boolean incomplete;
    private boolean locationSharingEnabled;

    public static LocationInfo fromJson(JSONObject json) {
        LocationInfo info = new LocationInfo();
        info.key = EditorKey.forApp(json.optString("id"));
        info.name = json.optString("name");
        info.urlName = json.optString("url_name");
        info.published = json.optBoolean("published", false);
        info.locked = json.optBoolean("locked", false);
        info.incomplete = json.optBoolean("incomplete", false);
        info.locationSharingEnabled = json.optBoolean("location_sharing_enabled", false);
        return info;
    }

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * The name the location has in links (its domain).
     */
    public String getUrlName() {
        return urlName;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public boolean isLocationSharingEnabled() {
        return locationSharingEnabled;
    }
}
