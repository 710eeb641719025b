// Stand-in for the maker's SDK: the feature flags of this build, read from the shared SDK configuration.
package com.valrorio.meridian.internal.util;

import com.valrorio.meridian.Meridian;

public class Sku {

    private static final Sku SHARED = new Sku();

    public static Sku getShared() {
        return SHARED;
    }

    public boolean showTags() {
        return Meridian.getShared().showTags();
    }
}
