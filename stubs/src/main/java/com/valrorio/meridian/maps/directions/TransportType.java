// Stand-in for the maker's map SDK (directions): how the route is travelled.
package com.valrorio.meridian.maps.directions;

public enum TransportType {
    WALKING,
    ACCESSIBLE
}
