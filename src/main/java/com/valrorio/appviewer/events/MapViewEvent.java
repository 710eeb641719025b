package com.valrorio.appviewer.events;

/**
 * Reports the map now shown (its group and name), or that none is shown any more.
 */
public class MapViewEvent extends BaseEvent {
    private final String groupName;
    private final String mapName;

    private MapViewEvent(String groupName, String mapName) {
        this.groupName = groupName;
        this.mapName = mapName;
    }

    public static MapViewEvent forMap(String groupName, String mapName) {
        return new MapViewEvent(groupName, mapName);
    }

    public static MapViewEvent cleared() {
        return new MapViewEvent(null, null);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getMapName() {
        return mapName;
    }

    public boolean isCleared() {
        return groupName == null && mapName == null;
    }
}
