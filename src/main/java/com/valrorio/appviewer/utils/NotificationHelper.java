/*
 * Posts the ongoing location-sharing notification and then starts LocationSharingService. The
 * notification shows the shared-with and tracking texts and offers LocationSharing's stop action.
 * Tapping it opens MainActivity.
 */
package com.valrorio.appviewer.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.meridian.locationsharing.LocationSharing;

import edu.tamu.engineering.enginearme.R;

public class NotificationHelper {

    public static void showLocationSharingNotification(Resources resources, Activity activity, int pendingIntentImageId, String channelId, String sharedWithString, String trackingString, String stopString) {

        // The icon lookup falls back in order: a drawable named ic_notification, then
        // locationsharing_notification, then the launcher icon. getIdentifier returns 0 when a
        // name is not found.
        int notificationIconId = resources.getIdentifier("ic_notification", "drawable", activity.getPackageName());
        if (notificationIconId == 0) {
            notificationIconId = resources.getIdentifier("locationsharing_notification", "drawable", activity.getPackageName());
        }
        if (notificationIconId == 0) {
            notificationIconId = R.mipmap.ic_launcher;
        }

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is ongoing and not auto-cancelled, so tapping or swiping does not
        // remove it.
        Notification n = new NotificationCompat.Builder(activity.getApplicationContext(), channelId)
                .setContentTitle(sharedWithString)
                .setContentText(trackingString)
                .addAction(pendingIntentImageId,
                        stopString,
                        LocationSharing.shared().getStopPendingIntent(activity.getApplicationContext()))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(activity.getApplicationContext(), 1234321, new Intent(activity.getApplicationContext(), MainActivity.class),
                        0))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(trackingString))
                .setSmallIcon(notificationIconId)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .build();
        // 1234321 serves as both the pending-intent request code and the notification id. Posting
        // again with that id replaces the earlier notification instead of adding a second one.
        if (notificationManager != null) {
            notificationManager.notify(1234321, n);
        }

        // The service is started even when no notification manager was available and nothing was
        // posted.
        activity.startService(LocationSharingService.createIntent(activity.getApplicationContext(), MeridianApplication.getEditorKey()));
    }

}
