// Stand-in for the push service SDK's push manager (the real SDK is not to be had here).
// Keeps the notification factory set on it; deliver is the push service's part when a push
// message arrives: the factory builds its notification, which is posted under the factory's id.
package com.urbanairship.push;

import android.app.NotificationManager;
import android.content.Context;

import com.urbanairship.push.notifications.NotificationFactory;

public class PushManager {

    private NotificationFactory notificationFactory;

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public void deliver(Context context, PushMessage message) {
        int notificationId = notificationFactory.getNextId(message);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(notificationId, notificationFactory.createNotification(message, notificationId));
    }
}
