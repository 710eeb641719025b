// Stand-in for the push service SDK's entry point (the real SDK is not to be had here).
// takeOff keeps the config and creates the shared instance with its push manager; shared()
// returns that instance (null before take-off).
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship shared;

    private final Application application;
    private final AirshipConfigOptions config;
    private final PushManager pushManager = new PushManager();

    private UAirship(Application application, AirshipConfigOptions config) {
        this.application = application;
        this.config = config;
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions config) {
        shared = new UAirship(application, config);
    }

    public static synchronized UAirship shared() {
        return shared;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
