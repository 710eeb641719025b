// Stand-in for the push service SDK's broadcast receiver base class (the real SDK is not to be had
// here). onReceive hands the push service's broadcasts to the callbacks below, which subclasses
// override; by default they do nothing and the click callbacks return false.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public class d_2 extends BroadcastReceiver {

    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.d_2.CHANNEL_UPDATED";
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.d_2.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.d_2.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.d_2.DISMISSED";

    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.d_2.CHANNEL_ID";
    public static final String EXTRA_CHANNEL_CREATED = "com.urbanairship.d_2.CHANNEL_CREATED";
    public static final String EXTRA_ERROR = "com.urbanairship.d_2.ERROR";
    public static final String EXTRA_PUSH_MESSAGE_BUNDLE = "com.urbanairship.d_2.PUSH_BUNDLE";
    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.d_2.BUTTON_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Bundle pushBundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE_BUNDLE);
        b info = new b(new PushMessage(pushBundle), intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1));
        switch (action) {
            case ACTION_CHANNEL_UPDATED:
                String channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
                if (intent.getBooleanExtra(EXTRA_ERROR, false)) {
                    a(context);
                } else if (intent.getBooleanExtra(EXTRA_CHANNEL_CREATED, false)) {
                    a(context, channelId);
                } else {
                    b(context, channelId);
                }
                break;
            case ACTION_PUSH_RECEIVED:
                a(context, info.a(), intent.hasExtra(EXTRA_NOTIFICATION_ID));
                break;
            case ACTION_NOTIFICATION_OPENED:
                String buttonId = intent.getStringExtra(EXTRA_NOTIFICATION_BUTTON_ID);
                if (buttonId != null) {
                    a(context, info, new a(buttonId));
                } else {
                    a(context, info);
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                b(context, info);
                break;
        }
    }

    /** Channel registration failed. */
    protected void a(Context context) {
    }

    /** A push arrived; notificationPosted tells whether a notification was shown for it. */
    protected void a(Context context, PushMessage message, boolean notificationPosted) {
    }

    /** A notification action button was clicked. */
    protected boolean a(Context context, b notificationInfo, a actionButtonInfo) {
        return false;
    }

    /** A notification was clicked. */
    protected boolean a(Context context, b notificationInfo) {
        return false;
    }

    /** The push channel was created. */
    protected void a(Context context, String channelId) {
    }

    /** The push channel was updated. */
    protected void b(Context context, String channelId) {
    }

    /** A notification was dismissed. */
    protected void b(Context context, b notificationInfo) {
    }

    /** A shown notification: a() = its push message, b() = its notification id. */
    public static class b {
        private final PushMessage message;
        private final int notificationId;

        public b(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage a() {
            return message;
        }

        public int b() {
            return notificationId;
        }
    }

    /** The action button that was clicked. */
    public static class a {
        private final String buttonId;

        public a(String buttonId) {
            this.buttonId = buttonId;
        }

        @Override
        public String toString() {
            return buttonId;
        }
    }
}
