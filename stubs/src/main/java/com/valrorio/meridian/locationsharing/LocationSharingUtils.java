// Stand-in for the maker's location-sharing SDK: helpers over friend lists.
package com.valrorio.meridian.locationsharing;

import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationSharingUtils {

    /** The sharing friends grouped by the map key of their location; friends on no map are left out. */
    public static Map<EditorKey, List<Friend>> friendsByMap(List<Friend> friends) {
        Map<EditorKey, List<Friend>> byMap = new HashMap<>();
        for (Friend friend : friends) {
            if (!friend.isSharing() || friend.getLocation() == null || friend.getLocation().getMapKey() == null) continue;
            List<Friend> list = byMap.get(friend.getLocation().getMapKey());
            if (list == null) {
                list = new ArrayList<>();
                byMap.put(friend.getLocation().getMapKey(), list);
            }
            list.add(friend);
        }
        return byMap;
    }
}
