// Stand-in for the maker's map SDK (map renderer): the display options handed to the map view.
package com.valrorio.meridian.maps;

import java.io.Serializable;

public class MapOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean HIDE_MAP_LABEL = false;
    public boolean HIDE_LEVELS_CONTROL = false;
    public int ACCENT_COLOR = 0xFF1E88E5;

    public static MapOptions getDefaultOptions() {
        return new MapOptions();
    }
}
