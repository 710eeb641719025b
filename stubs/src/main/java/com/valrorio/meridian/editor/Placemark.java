// Stand-in for the maker's SDK: a placemark (named point on a map) parsed from the server's placemark JSON.
package com.valrorio.meridian.editor;

import org.json.JSONException;
import org.json.JSONObject;

public class Placemark {

    private final JSONObject json;
    private final EditorKey key;
    private final EditorKey relatedMapKey;
    private boolean hideOnMap;

    private Placemark(JSONObject json, EditorKey key, EditorKey relatedMapKey) {
        this.json = json;
        this.key = key;
        this.relatedMapKey = relatedMapKey;
        this.hideOnMap = json.optBoolean("hide_on_map", false);
    }

    public static Placemark fromJSONObject(JSONObject json, String appId) throws JSONException {
        EditorKey key = EditorKey.forPlacemark(json.getString("id"), json.getString("map_id"), appId);
        String relatedMapId = json.isNull("related_map_id") ? null : json.optString("related_map_id", null);
        EditorKey relatedMapKey = relatedMapId == null || relatedMapId.isEmpty() ? null
                : EditorKey.forMap(relatedMapId, key.getParent().getParent());
        return new Placemark(json, key, relatedMapKey);
    }

    /** The JSON this placemark was read from. */
    public JSONObject getJSON() {
        return json;
    }

    /** The placemark key; its parent is the map key. */
    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return json.optString("name");
    }

    public float getX() {
        return (float) json.optDouble("x", 0);
    }

    public float getY() {
        return (float) json.optDouble("y", 0);
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTypeName() {
        return json.optString("type_name");
    }

    public boolean isHideOnMap() {
        return hideOnMap;
    }

    public void setHideOnMap(boolean hideOnMap) {
        this.hideOnMap = hideOnMap;
    }

    /** True when the placemark has no map coordinates, so it can be reached only by its key. */
    public boolean isInvalid() {
        return json.isNull("x") || json.isNull("y");
    }

    /** The map this placemark leads to (a door or lift to another map), or null. */
    public EditorKey getRelatedMapKey() {
        return relatedMapKey;
    }
}
