// Stand-in for the maker's location-sharing SDK: a friend's last posted location, parsed from
// {"app_id","map_id","x","y","timestamp"(ms)}.
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

import java.util.Date;

public class Location {

    private final EditorKey mapKey;
    private final Float x;
    private final Float y;
    private final Date timestamp;

    Location(JSONObject json) {
        String appId = json.optString("app_id", null);
        String mapId = json.isNull("map_id") ? null : json.optString("map_id", null);
        mapKey = appId != null && mapId != null ? EditorKey.forMap(mapId, appId) : null;
        x = json.isNull("x") ? null : (float) json.optDouble("x");
        y = json.isNull("y") ? null : (float) json.optDouble("y");
        timestamp = new Date(json.optLong("timestamp"));
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /** The map the location is on (its parent is the app key), or null when not on a map. */
    public EditorKey getMapKey() {
        return mapKey;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }
}
