// Stand-in for the maker's map SDK (directions): a route, as a list of steps.
package com.valrorio.meridian.maps.directions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Route implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<RouteStep> steps;

    Route(List<RouteStep> steps) {
        this.steps = new ArrayList<>(steps);
    }

    public List<RouteStep> getSteps() {
        return steps;
    }
}
