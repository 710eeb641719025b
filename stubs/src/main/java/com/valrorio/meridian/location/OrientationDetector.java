// Stand-in for the maker's SDK: tells whether the user faces the direction of the current route step.
package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

public interface OrientationDetector {

    interface Listener {
        void onOrientationRight();

        void onOrientationWrong();
    }

    void setListener(Listener listener);

    /** Location and orientation may be null before their first update. */
    void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step);

    void reset();
}
