// Stand-in for the push service SDK's push manager (the real SDK is not to be had here).
// Keeps the notification factory set on it; deliver is the push service's part when a push
// message arrives: the factory builds its notification, which is posted under the factory's id.
package com.urbanairship.push;

import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.push.a.f;

public class PushManager {

    private f notificationFactory;

    public void a(f factory) {
        notificationFactory = factory;
    }

    public void deliver(Context context, PushMessage message) {
        int notificationId = notificationFactory.a(message);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(notificationId, notificationFactory.a(message, notificationId));
    }
}
