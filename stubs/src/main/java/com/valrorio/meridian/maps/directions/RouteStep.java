// Stand-in for the maker's map SDK (directions): one straight stretch of a route on one map.
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public class RouteStep implements Serializable {
    private static final long serialVersionUID = 1L;

    private final EditorKey mapKey;
    private final float startX, startY, endX, endY;

    RouteStep(EditorKey mapKey, float startX, float startY, float endX, float endY) {
        this.mapKey = mapKey;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    /**
     * Length in map units.
     */
    public float getDistance() {
        return (float) Math.hypot(endX - startX, endY - startY);
    }

    /**
     * Direction of travel in degrees clockwise from the top of the map (map y grows downwards), 0..360.
     */
    public float getHeading() {
        double degrees = Math.toDegrees(Math.atan2(endX - startX, startY - endY));
        return (float) (degrees < 0 ? degrees + 360 : degrees);
    }
}
