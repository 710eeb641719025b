// Stand-in for the maker's SDK: the device's orientation, as a compass heading in degrees.
package com.valrorio.meridian.location;

public class MeridianOrientation {

    private final float heading;

    public MeridianOrientation(float heading) {
        this.heading = heading;
    }

    public float getHeading() {
        return heading;
    }
}
