// Stand-in for the maker's map SDK (asset tags): the map marker of a beacon tag.
package com.valrorio.meridian.tags;

import android.content.Context;

import com.valrorio.meridian.maps.Marker;

public class TagMarker extends Marker {
    private final TagBeacon tagBeacon;

    public TagMarker(Context context, TagBeacon tagBeacon) {
        super(tagBeacon.getLocation() != null ? tagBeacon.getLocation().getPoint().x : 0,
                tagBeacon.getLocation() != null ? tagBeacon.getLocation().getPoint().y : 0);
        this.tagBeacon = tagBeacon;
        setName(tagBeacon.getName());
    }

    public TagBeacon getTagBeacon() {
        return tagBeacon;
    }
}
