// Stand-in for the push service SDK's entry point (the real SDK is not to be had here).
// a(Application, config) takes off: keeps the config and creates the shared instance with its
// push manager; a() returns that shared instance (null before take-off); p() the push manager.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class v {

    private static v shared;

    private final Application application;
    private final c_2 config;
    private final PushManager pushManager = new PushManager();

    private v(Application application, c_2 config) {
        this.application = application;
        this.config = config;
    }

    public static synchronized void a(Application application, c_2 config) {
        shared = new v(application, config);
    }

    public static synchronized v a() {
        return shared;
    }

    public PushManager p() {
        return pushManager;
    }
}
