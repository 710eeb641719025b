// Stand-in for the maker's map SDK (directions): the routes found for a directions request.
package com.valrorio.meridian.maps.directions;

import java.util.List;

public class DirectionsResponse {
    private final List<Route> routes;

    DirectionsResponse(List<Route> routes) {
        this.routes = routes;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
