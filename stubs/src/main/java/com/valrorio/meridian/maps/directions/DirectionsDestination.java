// Stand-in for the maker's map SDK (directions): where a route leads, a point on a map, a placemark,
// the nearest placemark of a type, a friend or a tag (the last two move, so their point can be refreshed).
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.tags.TagBeacon;

import java.io.Serializable;
import java.util.ArrayList;

public class DirectionsDestination implements Serializable {
    private static final long serialVersionUID = 1L;

    // the point routed to; mapKey stays null while it is unknown
    EditorKey mapKey;
    float x, y;

    DirectionsDestination() {
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new PlacemarkKey(placemarkKey);
    }

    public static DirectionsDestination forMapPoint(EditorKey mapKey, PointF point) {
        DirectionsDestination destination = new DirectionsDestination();
        destination.setPoint(mapKey, point);
        return destination;
    }

    public static DirectionsDestination forFriend(Friend friend) {
        return new FriendPoint(friend);
    }

    /**
     * The placemark of the type ("restroom") nearest to where the route starts.
     */
    public static DirectionsDestination forPlacemarkType(String type) {
        return new PlacemarkType(type);
    }

    /**
     * Keys the search for a start point leaves out: the destination itself.
     */
    public ArrayList<EditorKey> getSearchExclusions() {
        return new ArrayList<>();
    }

    void setPoint(EditorKey mapKey, PointF point) {
        this.mapKey = mapKey;
        x = point.x;
        y = point.y;
    }

    public static class PlacemarkKey extends DirectionsDestination {
        private static final long serialVersionUID = 1L;

        private final EditorKey placemarkKey;

        PlacemarkKey(EditorKey placemarkKey) {
            this.placemarkKey = placemarkKey;
        }

        public EditorKey getPlacemarkKey() {
            return placemarkKey;
        }

        @Override
        public ArrayList<EditorKey> getSearchExclusions() {
            ArrayList<EditorKey> exclusions = new ArrayList<>();
            exclusions.add(placemarkKey);
            return exclusions;
        }
    }

    static class PlacemarkType extends DirectionsDestination {
        private static final long serialVersionUID = 1L;

        final String type;

        PlacemarkType(String type) {
            this.type = type;
        }
    }

    /**
     * Routes to where the friend was when created or last refreshed. The friend itself is not
     * kept when the destination is serialized.
     */
    public static class FriendPoint extends DirectionsDestination {
        private static final long serialVersionUID = 1L;

        private transient Friend friend;

        FriendPoint(Friend friend) {
            this.friend = friend;
            updateInitialLocation();
        }

        public Friend getFriend() {
            return friend;
        }

        public void updateInitialLocation() {
            if (friend != null && friend.getLocation() != null && friend.getLocation().getMapKey() != null) {
                setPoint(friend.getLocation().getMapKey(), new PointF(friend.getLocation().getX().floatValue(),
                        friend.getLocation().getY().floatValue()));
            }
        }
    }

    /**
     * Routes to the tag's location when set or last refreshed; updateLocation keeps the newest
     * location for the next refresh.
     */
    public static class TagPoint extends DirectionsDestination {
        private static final long serialVersionUID = 1L;

        private TagBeacon tag;
        private EditorKey lastMapKey;
        private float lastX, lastY;

        public TagPoint() {
        }

        public void setTag(TagBeacon tag) {
            this.tag = tag;
            if (tag != null) {
                updateLocation(tag.getLocation());
                updateInitialLocation();
            }
        }

        public TagBeacon getTag() {
            return tag;
        }

        public void updateLocation(MeridianLocation location) {
            if (location != null) {
                lastMapKey = location.getMapKey();
                lastX = location.getPoint().x;
                lastY = location.getPoint().y;
            }
        }

        public void updateInitialLocation() {
            if (lastMapKey != null) {
                setPoint(lastMapKey, new PointF(lastX, lastY));
            }
        }
    }
}
