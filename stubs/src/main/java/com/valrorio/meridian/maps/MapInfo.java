// Stand-in for the maker's SDK: a map's (floor's) description parsed from the server's map JSON.
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

public class MapInfo {

    private final EditorKey key;
    private final EditorKey groupKey;
    private final String name;
    private final String groupName;
    private final boolean defaultMap;
    private final boolean outdoor;
    private final int width;
    private final int height;

    private MapInfo(JSONObject json) throws JSONException {
        EditorKey appKey = EditorKey.forApp(json.getString("app_id"));
        key = EditorKey.forMap(json.getString("id"), appKey);
        String groupId = json.isNull("group_id") ? null : json.optString("group_id", null);
        groupKey = groupId == null || groupId.isEmpty() ? null : EditorKey.forMap(groupId, appKey);
        name = json.optString("name");
        groupName = json.isNull("group_name") ? null : json.optString("group_name", null);
        defaultMap = json.optBoolean("default", false);
        outdoor = json.optBoolean("outdoor", false);
        width = json.optInt("width", 0);
        height = json.optInt("height", 0);
    }

    public static MapInfo fromJSONObject(JSONObject json) throws JSONException {
        return new MapInfo(json);
    }

    /** The map key; its parent is the app key. */
    public EditorKey getKey() {
        return key;
    }

    /** Key of the map group (building), whose parent is the app key; null without a group. */
    public EditorKey getGroupKey() {
        return groupKey;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isDefaultMap() {
        return defaultMap;
    }

    public boolean isOutdoor() {
        return outdoor;
    }

    /** True when the map has no size, so nothing can be placed on it. */
    public boolean isInvalid() {
        return width <= 0 || height <= 0;
    }
}
