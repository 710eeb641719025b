// Stand-in for the push service SDK's notification factory base class (the real SDK is not to be
// had here). getNextId gives the id of the next notification, createNotification builds it.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;
import com.urbanairship.util.NotificationIdGenerator;

public abstract class NotificationFactory {

    public NotificationFactory(Context context) {
    }

    public int getNextId(PushMessage message) {
        return NotificationIdGenerator.nextID();
    }

    public abstract Notification createNotification(PushMessage message, int notificationId);
}
