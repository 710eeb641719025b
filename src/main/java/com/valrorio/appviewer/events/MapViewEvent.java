package com.valrorio.appviewer.events;

/**
 * Reports the map now shown (by name), or that none is shown any more.
 */
public class MapViewEvent extends BaseEvent {
    private final String mapName;

    private MapViewEvent(String mapName) {
        this.mapName = mapName;
    }

    public static MapViewEvent forMap(String groupName, String mapName) {
        return new MapViewEvent(mapName);
    }

    public static MapViewEvent cleared() {
        return new MapViewEvent(null);
    }

    public String getMapName() {
        return mapName;
    }

    public boolean isCleared() {
        return mapName == null;
    }
}
