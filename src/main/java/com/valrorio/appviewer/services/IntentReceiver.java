package com.valrorio.appviewer.services;

import android.content.Context;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.urbanairship.d_2;
import com.urbanairship.push.PushMessage;

/**
 * Receives Urban Airship push events and logs them:
 * when a push notification is received, clicked or dismissed,
 * when a notification button is clicked,
 * and when the push channel is created, updated or fails to register.
 */
public class IntentReceiver extends d_2 {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("IntentReceiver");

    /**
     * Failure is only logged; nothing here retries the registration.
     */
    @Override
    protected void a(Context context) {
        logger.info("Channel registration failed.");
    }

    /**
     * Logs only the alert text; notificationPosted is not read, so posted and unposted pushes log
     * alike.
     */
    @Override
    protected void a(Context context, PushMessage pushMessage, boolean notificationPosted) {
        logger.info("Received push notification. Alert: " + pushMessage.h());
    }

    /**
     * Both click handlers log and then return the superclass result unchanged, so click handling
     * itself stays as the superclass does it.
     */
    @Override
    protected boolean a(Context context, d_2.b notificationInfo, d_2.a button) {
        logger.info("User clicked notification button. Button ID: " + button + " Alert: " + notificationInfo.a().h());
        return super.a(context, notificationInfo, button);
    }

    @Override
    protected boolean a(Context context, d_2.b notificationInfo) {
        logger.info("User clicked notification. Alert: " + notificationInfo.a().h());
        return super.a(context, notificationInfo);
    }

    @Override
    protected void a(Context context, String channelID) {
        logger.info("Channel registration created. Channel Id:" + channelID + ".");
    }

    @Override
    protected void b(Context context, String channelID) {
        logger.info("Channel registration updated. Channel Id:" + channelID + ".");
    }

    @Override
    protected void b(Context context, d_2.b notificationInfo) {
        logger.info("Notification dismissed. Alert: " + notificationInfo.a().h() + ". Notification ID: " + notificationInfo.b());
    }

}
