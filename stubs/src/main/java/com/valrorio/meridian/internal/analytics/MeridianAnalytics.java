// Stand-in for the maker's SDK: analytics; screen views and events are written to the log.
package com.valrorio.meridian.internal.analytics;

import android.util.Log;

public final class MeridianAnalytics {

    private static final String TAG = "MeridianAnalytics";

    private MeridianAnalytics() {
    }

    public static void screen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public static void event(String category, String action) {
        event(category, action, null, null);
    }

    public static void event(String category, String action, String label) {
        event(category, action, label, null);
    }

    public static void event(String category, String action, String label, Long value) {
        Log.i(TAG, "event: " + category + " / " + action
                + (label == null ? "" : " / " + label) + (value == null ? "" : " = " + value));
    }
}
