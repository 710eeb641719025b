// Stand-in for the crash-report SDK's crash manager (the real SDK is not to be had here).
// register keeps the listener; no reports are sent.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {

    private static CrashManagerListener listener;

    public static void register(Context context, CrashManagerListener listener) {
        CrashManager.listener = listener;
    }
}
