// Stand-in for the push service SDK's push manager (the real SDK is not to be had here).
// Keeps the notification factory set on it.
package com.urbanairship.push;

import com.urbanairship.push.a.f;

public class PushManager {

    private f notificationFactory;

    public void a(f factory) {
        notificationFactory = factory;
    }
}
