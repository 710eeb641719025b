// Stand-in for the push service SDK's broadcast receiver base class (the real SDK is not to be had
// here). onReceive hands the push service's broadcasts to the callbacks below, which subclasses
// override; by default they do nothing and the click callbacks return false.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.CHANNEL_ID";
    public static final String EXTRA_CHANNEL_CREATED = "com.urbanairship.push.CHANNEL_CREATED";
    public static final String EXTRA_ERROR = "com.urbanairship.push.ERROR";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.push.PUSH_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.BUTTON_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle pushBundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        NotificationInfo info = new NotificationInfo(new PushMessage(pushBundle), intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
        switch (action) {
            case ACTION_CHANNEL_UPDATED:
                String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
                if (intent.getBooleanExtra(EXTRA_ERROR, false)) {
                    onChannelRegistrationFailed(context);
                } else if (intent.getBooleanExtra(EXTRA_CHANNEL_CREATED, false)) {
                    onChannelCreated(context, channelId);
                } else {
                    onChannelUpdated(context, channelId);
                }
                break;
            case ACTION_PUSH_RECEIVED:
                onPushReceived(context, info.getMessage(), intent.hasExtra(EXTRA_NOTIFICATION_ID));
                break;
            case ACTION_NOTIFICATION_OPENED:
                String buttonId = intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID);
                if (buttonId != null) {
                    onNotificationOpened(context, info, new ActionButtonInfo(buttonId));
                } else {
                    onNotificationOpened(context, info);
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                onNotificationDismissed(context, info);
                break;
        }
    }

    /** Channel registration failed. */
    protected void onChannelRegistrationFailed(Context context) {
    }

    /** A push arrived; notificationPosted tells whether a notification was shown for it. */
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    /** A notification action button was clicked. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) {
        return false;
    }

    /** A notification was clicked. */
    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) {
        return false;
    }

    /** The push channel was created. */
    protected void onChannelCreated(Context context, String channelId) {
    }

    /** The push channel was updated. */
    protected void onChannelUpdated(Context context, String channelId) {
    }

    /** A notification was dismissed. */
    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo) {
    }

    /** A shown notification: its push message and notification id. */
    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        public NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() {
            return message;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    /** The action button that was clicked. */
    public static class ActionButtonInfo {
        private final String buttonId;

        public ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public String toString() {
            return buttonId;
        }
    }
}
