/*
 * Each handler writes one log line and changes nothing else. The two open handlers also return the
 * base class result, so taps keep whatever handling the SDK applies by default.
 */
package com.valrorio.appviewer.services;

import android.content.Context;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

/**
 * Receives Urban Airship push events and logs them:
 * when a push notification is received, clicked or dismissed,
 * when a notification button is clicked,
 * and when the push channel is created, updated or fails to register.
 */
public class IntentReceiver extends AirshipReceiver {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("IntentReceiver");

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        logger.info("Channel registration failed.");
    }

    @Override
    protected void onPushReceived(Context context, PushMessage pushMessage, boolean notificationPosted) {
        // notificationPosted is not checked, so a push is logged the same way whether or not a
        // notification was shown.
        logger.info("Received push notification. Alert: " + pushMessage.getAlert());
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo, AirshipReceiver.ActionButtonInfo button) {
        // button is joined in through its toString, so the log shows whatever that object prints.
        logger.info("User clicked notification button. Button ID: " + button + " Alert: " + notificationInfo.getMessage().getAlert());
        // The base result decides whether the SDK goes on with its own launch handling for the
        // button tap.
        return super.onNotificationOpened(context, notificationInfo, button);
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        logger.info("User clicked notification. Alert: " + notificationInfo.getMessage().getAlert());
        // Taps on the notification body are passed to the base class in the same way as button
        // taps above.
        return super.onNotificationOpened(context, notificationInfo);
    }

    @Override
    protected void onChannelCreated(Context context, String channelID) {
        logger.info("Channel registration created. Channel Id:" + channelID + ".");
    }

    @Override
    protected void onChannelUpdated(Context context, String channelID) {
        logger.info("Channel registration updated. Channel Id:" + channelID + ".");
    }

    @Override
    protected void onNotificationDismissed(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        // The open and dismiss handlers all read notificationInfo.getMessage(), so they depend on
        // the SDK supplying a message.
        logger.info("Notification dismissed. Alert: " + notificationInfo.getMessage().getAlert() + ". Notification ID: " + notificationInfo.getNotificationId());
    }

}
