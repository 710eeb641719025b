// Stand-in for the maker's SDK: an OrientationDetector comparing the compass heading with the route step's
// heading. The listener hears of each change between facing right and facing wrong.
package com.valrorio.meridian.location;

import com.valrorio.meridian.maps.directions.RouteStep;

public class DefaultOrientationDetector implements OrientationDetector {

    /** Largest angle in degrees between heading and step direction that still counts as facing right. */
    private static final float TOLERANCE = 45f;

    private Listener listener;
    private Boolean facingRight;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void checkOrientation(MeridianLocation location, MeridianOrientation orientation, RouteStep step) {
        if (orientation == null || step == null) {
            return;
        }
        float difference = Math.abs(((orientation.getHeading() - step.getHeading()) % 360 + 540) % 360 - 180);
        boolean right = difference <= TOLERANCE;
        if (facingRight != null && facingRight == right) {
            return;
        }
        facingRight = right;
        if (listener != null) {
            if (right) {
                listener.onOrientationRight();
            } else {
                listener.onOrientationWrong();
            }
        }
    }

    @Override
    public void reset() {
        facingRight = null;
    }
}
