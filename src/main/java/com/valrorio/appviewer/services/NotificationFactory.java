/*
 * Builds the app's notifications for two sources: Airship pushes, through the createNotification
 * override that the SDK calls, and local campaign notifications, through the static
 * showNotification. Both end in the five-argument buildNotification. That method picks an icon,
 * wraps the given extras and optional URI in an intent for NotificationActivity, and assembles a
 * big-text notification with sound and vibration. showNotification then posts the result under the
 * caller's ID and records an analytics event.
 */
package com.valrorio.appviewer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.NotificationActivity;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.urbanairship.push.PushMessage;
import com.urbanairship.util.NotificationIdGenerator;

import edu.tamu.engineering.enginearme.R;

import java.util.Arrays;
import java.util.List;

public class NotificationFactory extends com.urbanairship.push.notifications.NotificationFactory {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("NotificationFactory");


    /**
     * Kept for createNotification, which has no context parameter of its own.
     */
    private Context context;

    public NotificationFactory(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getNextId(PushMessage pushMessage) {
        // Notification IDs come from the SDK's generator, not from anything in the message.
        return NotificationIdGenerator.nextID();
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        logger.debug("Creating notification from message %s", message);
        return buildNotification(context, message.getPushBundle(), message.getTitle(), message.getAlert());
    }

    /**
     * Form without a URI: the tap intent carries only the extras.
     */
    public static Notification buildNotification(Context context, Bundle extras, String title, String message) {
        return buildNotification(context, extras, null, title, message);
    }

    public static Notification buildNotification(Context context, Bundle extras, Uri uri,String title, String message) {
        // getIdentifier returns 0 when no drawable has that name, so the icon falls back from
        // ic_notification to campaigns_notification and then to the launcher icon.
        int smallIcon = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (smallIcon == 0) {
            smallIcon = context.getResources().getIdentifier("campaigns_notification", "drawable", context.getPackageName());
        }
        if (smallIcon == 0) {
            smallIcon = R.mipmap.ic_launcher;
        }

        // One timestamp is both the time shown on the notification and, cast to int, the request
        // code of the PendingIntent below.
        long when = System.currentTimeMillis();

        // create intent with extras for notification
        Intent contentIntent = new Intent(context, NotificationActivity.class);

        if (uri != null)
            contentIntent.setData(uri);

        contentIntent.setAction("meridian.app.NOTIFICATION");

        // copy all custom keys to new intent
        if (extras != null) {
            copyExtras(extras, contentIntent);
        }

        // Set after the copy, so a pushed extra named notification cannot override this flag.
        contentIntent.putExtra("notification", true);
        // SINGLE_TOP with CLEAR_TOP lets a NotificationActivity already on the task stack receive
        // the tap instead of a new copy stacking on top.
        contentIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Its own request code per notification: with one shared code a later notification's
        // intent would be taken for the earlier one's and carry the earlier extras.
        PendingIntent intent = PendingIntent.getActivity(context,
                (int) when, contentIntent, 0);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(message);
        // The channel ID handed to the builder is the text of the friends_location_sharing_title
        // string resource.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.friends_location_sharing_title))
                .setStyle(bigTextStyle)
                .setSmallIcon(smallIcon)
                .setContentText(message)
                .setContentIntent(intent)
                .setWhen(when)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setTicker(message);

        // A null or empty title falls back to the app name.
        if (!StringUtils.isNullOrEmpty(title)) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
        }

        // The accent colour is applied only when both the application instance and its theme
        // colours exist; otherwise the system default colour stays.
        if (MeridianApplication.getInstance() != null && MeridianApplication.getInstance().getThemeColors() != null) {
            builder.setColor(MeridianApplication.getInstance().getThemeColors().getAccentColor());
        }

        return builder.build();
    }

    public static void showNotification(Context context, Intent intent, int notificationID, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the method returns without a notification and without an
        // analytics event.
        if (notificationManager == null)
            return;

        Bundle extras = null;
        // A null intent gives a notification with no extras and no URI.
        if (intent != null)
            extras = intent.getExtras();

        Uri uri = null;
        if (intent != null)
            uri = intent.getData();

        notificationManager.notify(notificationID, buildNotification(context, extras, uri, title, message));

        MeridianAnalytics.event("Application", "Local Notification", "Received");
    }


    private static void copyExtras(Bundle extras, Intent contentIntent) {
        // These keys are left out. Every other key is copied through getString, so a value that is
        // not a string arrives as null.
        List<String> systemKeys = Arrays.asList("collapse_key", "from", "com.urbanairship.push.NOTIFICATION_ID");
        for (String key : extras.keySet()) {
            if (!systemKeys.contains(key)) {
                contentIntent.putExtra(key, extras.getString(key));
            }
        }
    }

}
