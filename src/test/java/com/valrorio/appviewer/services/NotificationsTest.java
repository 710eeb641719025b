/*
 * Robolectric tests for push and campaign notifications from arrival to tap. push builds a
 * PushMessage bundle, build hands it to the push manager and returns the single notification it
 * posts, and tap replays the notification's content intent into NotificationActivity and returns
 * the activity that one goes on to start. Tests check each notification's text, icon, channel and
 * intent, then use current to check which location the tap opened. The last two tests drive
 * CampaignReceiver through broadcasts and its user-info methods.
 */
package com.valrorio.appviewer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.NotificationActivity;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import edu.tamu.engineering.enginearme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        ServerHarness.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A push as the push service hands it over: alert, title and the sender's extras. */
    private static PushMessage push(String title, String alert, String... extras) {
        Bundle bundle = new Bundle();
        bundle.putString("alert", alert);
        bundle.putString("title", title);
        // collapse_key is set on every push so the first test can check it is not copied into the
        // tap intent.
        bundle.putString("collapse_key", "k");
        // Extras come as alternating key, value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        return new PushMessage(bundle);
    }

    /** A push arrives: the push service builds it with the factory the app registered at its start, and posts it. */
    private Notification build(PushMessage message) {
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        UAirship.shared().getPushManager().deliver(app, message);
        List<Notification> posted = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        // Notifications already posted are subtracted, so only what this push added remains;
        // exactly one must appear.
        posted.removeAll(before);
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /** The user taps the notification: its intent starts the router, which opens a location. */
    private Intent tap(Notification notification) {
        // The saved intent is what the notification's PendingIntent would fire on a tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // it finishes in onCreate, so Android goes no further with it
        Robolectric.buildActivity(NotificationActivity.class, intent).create();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it finds; polling stops at the
        // first activity the router starts.
        ServerHarness.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String current() {
        // Id of the key of the location now open, which a tap is expected to have switched.
        return MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId();
    }

    @Test
    public void pushNotificationTapOpensItsLocationWithTheLink() {
        // The appid and appurl extras name the location and the deep link the tap should open.
        Notification notification = build(push("Open house", "Come by today",
                "appid", "research-park", "appurl", "appviewer://research-park/page/about-park"));
        assertEquals("Open house", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come by today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // The channel the notification names must have been created.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent carries the router action and a notification flag, but not the
        // sender's collapse_key.
        assertEquals("meridian.app.NOTIFICATION", content.getAction());
        assertTrue(content.getBooleanExtra("notification", false));
        assertFalse(content.hasExtra("collapse_key"));

        Intent main = tap(notification);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Uri.parse("appviewer://research-park/page/about-park"), main.getData());
        assertEquals("research-park", current());
    }

    @Test
    public void untitledPushByDomainAndEachTapOpensItsOwnLocation() {
        // No title and a domain instead of an id: the title falls back to the app name, apppath
        // gives the link, and domain main-campus resolves to the location campus.
        Notification first = build(push(null, "Hello", "appdomain", "main-campus", "apppath", "appviewer://campus/page/welcome"));
        assertEquals(app.getString(R.string.app_name), first.extras.getString(Notification.EXTRA_TITLE));
        // Both notifications are posted before either is tapped, so each must keep its own intent;
        // this one has no link and opens its location with no data.
        Notification second = build(push("Park", "News", "appid", "research-park"));

        Intent main = tap(first);
        assertEquals(Uri.parse("appviewer://campus/page/welcome"), main.getData());
        assertEquals("campus", current());
        main = tap(second);
        assertNull(main.getData());
        assertEquals("research-park", current());
    }

    @Test
    public void intentReceiverHandlesPushCallbacks() {
        Bundle pushBundle = new Bundle();
        pushBundle.putString("alert", "Come by today");
        // Both push callbacks reach the app's receiver as package-scoped broadcasts with the same
        // bundle, logging one line per action in send order.
        for (String action : new String[] {AirshipReceiver.ACTION_PUSH_RECEIVED, AirshipReceiver.ACTION_NOTIFICATION_OPENED}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE_BUNDLE, pushBundle));
        }
        ServerHarness.waitFor(() -> true);
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("IntentReceiver");
        assertEquals("Received push notification. Alert: Come by today", log.get(0).msg);
        assertEquals("User clicked notification. Alert: Come by today", log.get(1).msg);
    }

    @Test
    public void campaignBroadcastPostsNotificationThatOpensTheLocation() {
        // Campaign broadcast addressed to CampaignReceiver, whose user data holds a relative
        // appurl to be joined with the app key.
        app.sendBroadcast(new Intent(app, CampaignReceiver.class)
                .putExtra(CampaignBroadcastReceiver.EXTRA_TITLE, "Coffee")
                .putExtra(CampaignBroadcastReceiver.EXTRA_BODY, "Half price at the cafe")
                .putExtra(CampaignBroadcastReceiver.EXTRA_USERDATA, "{\"appurl\":\"placemark/cafe\"}")
                .putExtra(CampaignBroadcastReceiver.EXTRA_APPKEY, "campus")
                .putExtra(CampaignBroadcastReceiver.EXTRA_CAMPAIGNID, "c-42"));
        ServerHarness.waitFor(() -> true);
        // The notification id is the campaign id's hashCode, so each campaign gets its own
        // notification.
        Notification notification = shadowOf(notifications).getNotification("c-42".hashCode());
        assertNotNull(notification);
        assertEquals("Coffee", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent main = tap(notification);
        // The relative appurl and the app key form a full appviewer deep link.
        assertEquals(Uri.parse("appviewer://campus/placemark/cafe"), main.getData());
        assertEquals("campus", current());
    }

    @Test
    public void campaignWithoutIdPostsNothingAndSignedInUserSendsToken() {
        // A receiver made directly lets the test call its user-info methods without a broadcast.
        CampaignReceiver receiver = new CampaignReceiver();
        app.sendBroadcast(new Intent(app, CampaignReceiver.class).putExtra(CampaignBroadcastReceiver.EXTRA_TITLE, "x"));
        ServerHarness.waitFor(() -> true);
        // A campaign with no id posts nothing.
        assertEquals(0, shadowOf(notifications).size());
        // Signed out, the campaign user info has no access_token; once a session with token t-1 is
        // set, both methods include it.
        assertFalse(receiver.getUserInfoForCampaign(app, "c-42").containsKey("access_token"));

        MeridianApplication.setUserSession(new UserSession.Builder().withAccessToken("t-1").build());
        assertEquals("t-1", receiver.getUserInfoForCampaign(app, "c-42").get("access_token"));
        assertEquals("t-1", receiver.getPushRegistrationUserInfo(app).get("access_token"));
    }
}
