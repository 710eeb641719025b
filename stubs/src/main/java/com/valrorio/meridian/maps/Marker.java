// Stand-in for the maker's map SDK (map renderer): a marker placed on the map at map coordinates.
// The stand-in map view draws nothing, so the image and redraw hooks only keep the shape callers override.
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

public class Marker {
    private float x, y;
    private float weight = 1f;
    private boolean showsCallout = true;
    private String name;

    public Marker(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float[] getPosition() {
        return new float[]{x, y};
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setShowsCallout(boolean showsCallout) {
        this.showsCallout = showsCallout;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCalloutTitle() {
        return name;
    }

    public String getCalloutDetails() {
        return null;
    }

    /**
     * Asks for the marker to be drawn again, e.g. after its image arrived. Nothing is drawn here.
     */
    public void invalidate(boolean animated) {
    }

    /**
     * The marker image; null draws the default.
     */
    public Bitmap getBitmap() {
        return null;
    }

    public boolean canBeSelected() {
        return true;
    }

    public boolean getCollision() {
        return true;
    }
}
