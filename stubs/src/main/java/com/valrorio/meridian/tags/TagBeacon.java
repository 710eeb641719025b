// Stand-in for the maker's map SDK (asset tags): a beacon tag and where it was last seen, parsed from the API's tag JSON.
package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONObject;

import java.io.Serializable;

public class TagBeacon implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mac;
    private final String appId;
    private String name, title, mapId, imageURL;
    private float x, y;
    private boolean controlTag;

    private TagBeacon(String mac, String appId) {
        this.mac = mac;
        this.appId = appId;
    }

    static TagBeacon fromJSON(JSONObject json, String appId) {
        TagBeacon tag = new TagBeacon(json.optString("mac"), appId);
        tag.name = optString(json, "name");
        tag.title = optString(json, "title");
        tag.mapId = optString(json, "map_id");
        tag.imageURL = optString(json, "image_url");
        tag.x = (float) json.optDouble("x", 0);
        tag.y = (float) json.optDouble("y", 0);
        tag.controlTag = json.optBoolean("control", false);
        return tag;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Takes over the other reading of the same tag; true if anything changed.
     */
    boolean updateFrom(TagBeacon other) {
        boolean changed = !equal(name, other.name) || !equal(title, other.title) || !equal(mapId, other.mapId)
                || !equal(imageURL, other.imageURL) || x != other.x || y != other.y || controlTag != other.controlTag;
        name = other.name;
        title = other.title;
        mapId = other.mapId;
        imageURL = other.imageURL;
        x = other.x;
        y = other.y;
        controlTag = other.controlTag;
        return changed;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getMapId() {
        return mapId;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Control tags are the venue's own reference tags rather than tracked assets.
     */
    public boolean isControlTag() {
        return controlTag;
    }

    /**
     * Null while the tag has not been seen on a map.
     */
    public MeridianLocation getLocation() {
        if (mapId == null) {
            return null;
        }
        return new MeridianLocation(EditorKey.forMap(mapId, appId), new PointF(x, y));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagBeacon && mac.equals(((TagBeacon) o).mac);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }
}
