// Stand-in for the maker's map SDK (map renderer): the marker drawn for a placemark.
package com.valrorio.meridian.maps;

import android.content.Context;

import com.valrorio.meridian.editor.Placemark;

public class FlatPlacemarkMarker extends Marker {

    private FlatPlacemarkMarker(Placemark placemark) {
        super(placemark.getX(), placemark.getY());
        setName(placemark.getName());
    }

    public static class Builder {
        private Placemark placemark;

        public Builder(Context context) {
        }

        public Builder setPlacemark(Placemark placemark) {
            this.placemark = placemark;
            return this;
        }

        public FlatPlacemarkMarker build() {
            return new FlatPlacemarkMarker(placemark);
        }
    }
}
