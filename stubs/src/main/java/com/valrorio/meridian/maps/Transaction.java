// Stand-in for the maker's map SDK (map renderer): a batch of marker changes committed to the map view.
package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Transaction {
    public enum Type { ADD, UPDATE, REMOVE }

    private final Type type;
    private final List<Marker> markers;

    private Transaction(Builder builder) {
        type = builder.type;
        markers = new ArrayList<>(builder.markers);
    }

    Type getType() {
        return type;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Without a type the markers are added, or updated where already on the map.
     */
    public static class Builder {
        private Type type = Type.UPDATE;
        private final List<Marker> markers = new ArrayList<>();

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        /**
         * The stand-in map view does not animate, so the duration is not kept.
         */
        public Builder setAnimationDuration(long animationDuration) {
            return this;
        }

        public Builder addMarker(Marker marker) {
            markers.add(marker);
            return this;
        }

        public Builder addMarkers(Collection<? extends Marker> markers) {
            this.markers.addAll(markers);
            return this;
        }

        public int getSize() {
            return markers.size();
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
