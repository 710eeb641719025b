// Stand-in for the maker's map SDK (directions): where a route starts, a point on a map or a placemark.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

public class DirectionsSource implements Serializable {
    private static final long serialVersionUID = 1L;

    final EditorKey mapKey;
    final float x, y;
    final EditorKey placemarkKey;

    private DirectionsSource(EditorKey mapKey, float x, float y, EditorKey placemarkKey) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
        this.placemarkKey = placemarkKey;
    }

    public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsSource(mapKey, point.x, point.y, null);
    }

    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsSource(null, 0, 0, placemarkKey);
    }
}
