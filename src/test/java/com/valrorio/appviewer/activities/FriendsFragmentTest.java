/*
 * Robolectric tests of the friends screen and of location-sharing invites, run against the test
 * server through AccountHarness. The app under test is driven by menu clicks and taps. The other
 * side of each friendship is played by http() calls, made with a sharing user's key as the
 * credential, as a second device would make them. The tests walk the screen's states in order (no
 * user, sharing off, no friends, waiting, friends, offline), then the actions on a friend's row,
 * then an invite link opened through StartupActivity. launch() swaps the controller and main
 * fields for a new activity, so tearDown always closes the latest one.
 */
package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.AccountHarness.choose;
import static com.valrorio.appviewer.AccountHarness.click;
import static com.valrorio.appviewer.AccountHarness.confirm;
import static com.valrorio.appviewer.AccountHarness.dialogTexts;
import static com.valrorio.appviewer.AccountHarness.http;
import static com.valrorio.appviewer.AccountHarness.idle;
import static com.valrorio.appviewer.AccountHarness.menu;
import static com.valrorio.appviewer.AccountHarness.nextStarted;
import static com.valrorio.appviewer.AccountHarness.shown;
import static com.valrorio.appviewer.AccountHarness.signIn;
import static com.valrorio.appviewer.AccountHarness.texts;
import static com.valrorio.appviewer.ServerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.valrorio.appviewer.AccountHarness;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;

import edu.tamu.engineering.enginearme.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    /**
     * This request body ties an invite or a location to the campus app.
     */
    private static final String CAMPUS = "{\"app_id\":\"campus\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test starts with the campus app open and, as the first test shows, with no user
        // signed in.
        controller = AccountHarness.open("campus", null);
        main = controller.get();
    }

    @After
    public void tearDown() {
        AccountHarness.close(controller);
    }

    private static String me() {
        // This is the signed-in user's key. When it is passed where the http helper takes its
        // credential, the call acts for this device on the sharing endpoints.
        return MeridianApplication.getCurrentUser().getKey();
    }

    /** Bob's location-sharing user, made from his own device. */
    private static String bob() throws Exception {
        // The friend logs in by password to get a token, and that token is then used once to post
        // to ls/users. The key in the answer is his credential for every later call.
        String token = http("POST", "login", null,
                "{\"email\":\"bob.smith@example.edu\",\"password\":\"builder7\"}").getString("access_token");
        return http("POST", "ls/users", token, "{}").getString("key");
    }

    /** Alice logs in and her account screen starts sharing (Bluetooth on); Bob is her friend. */
    private String aliceSharingWithBob() throws Exception {
        // Bluetooth has to be on, because with it off the invite action only asks to turn it on,
        // as the last test shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        signIn(main, "alice.johnson@example.edu", "wonderland42");
        menu(main, R.id.main_menu_account);
        // Sharing counts as running once the upload service is, and only after that is the
        // friendship set up.
        waitFor(() -> LocationSharing.shared().isUploadingServiceRunning());
        String bob = bob();
        // The friend sends the invite and this user accepts it, so the friendship is made entirely
        // through the server.
        String invite = http("POST", "ls/invites", bob, CAMPUS).getString("key");
        http("POST", "ls/invites/" + invite + "/accept", me(), "{}");
        return bob;
    }

    /** Opens the link on the launcher, from where the device is (at the campus), and builds the MainActivity it starts. */
    private void launch(Uri link) {
        // The current activity is paused and stopped first, so only the activity built from the
        // link stays in the foreground.
        controller.pause().stop();
        WhitelabelPrefsManager.getInstance().setShowMobilePriming(false);
        // Granting fine location and a last known fix lets StartupActivity place the device at the
        // campus.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, StartupActivityTest.fix(30.6187, -96.3365));
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        Intent next;
        // Started intents are drained until one names MainActivity; implicit intents with no
        // component, and intents for other activities, are skipped.
        do {
            next = nextStarted();
        } while (next.getComponent() == null || !MainActivity.class.getName().equals(next.getComponent().getClassName()));
        startup.pause().stop();
        // From here the fields point at the new activity, so later helpers and tearDown act on it.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
    }

    private FriendsFragment friends() {
        // Each call navigates through the menu and returns whatever is shown at that moment. Tests
        // keep the returned reference so they can check its fields after moving away.
        menu(main, R.id.main_menu_friends);
        return (FriendsFragment) shown(main);
    }

    private void waitForText(int resId) {
        // The string is resolved once, but shown(main) is read again on every poll, so a fragment
        // that has been replaced is still seen.
        String text = main.getString(resId);
        waitFor(() -> texts(shown(main).getView()).contains(text));
    }

    @Test
    public void stateMessagesAndGroupedList() throws Exception {
        // Each step below changes one condition and then waits for the message that the new state
        // gives.
        friends();
        waitForText(R.string.friends_location_sharing_message_no_friend_user);
        signIn(main, "alice.johnson@example.edu", "wonderland42");
        friends();
        waitForText(R.string.friends_location_sharing_message_sharing_off);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        menu(main, R.id.main_menu_account);
        waitFor(() -> LocationSharing.shared().isUploadingServiceRunning());
        FriendsFragment friends = friends();
        waitForText(R.string.friends_location_sharing_message_no_friends);
        // With no friends there is nothing to poll, so no refresh timer exists yet.
        assertNull(friends.refreshTimer);

        // pull to refresh finds the invite sent meanwhile
        http("POST", "ls/invites", me(), CAMPUS);
        // SwipeRefreshLayout keeps its listener in the private field mListener, and calling that
        // listener directly does what a pull gesture would. If the field is renamed,
        // getDeclaredField throws and the test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(friends.refreshLayout)).onRefresh();
        waitForText(R.string.friends_location_sharing_message_waiting);

        String bob = bob();
        String invite = http("POST", "ls/invites", bob, CAMPUS).getString("key");
        http("POST", "ls/invites/" + invite + "/accept", me(), "{}");
        // Once the friend has a level-1 location, the expected text is the Friends header, his
        // name and a Now status on successive lines.
        http("POST", "ls/location", bob, "{\"app_id\":\"campus\",\"map_id\":\"eng-l1\",\"x\":10,\"y\":20}");
        friends = friends();
        waitFor(() -> texts(shown(main).getView()).contains("Friends\nBob Smith\nNow\n"));
        // Having a friend to follow starts the polling timer.
        assertNotNull(friends.refreshTimer);
        // the top header has no separator above it
        assertEquals(View.INVISIBLE, friends.friendsList.getChildAt(0).findViewById(R.id.fel_section_separator).getVisibility());

        // Deleting his location moves him to the Offline section with an Offline status.
        http("DELETE", "ls/location", bob, null);
        FriendsFragment offline = friends();
        waitFor(() -> texts(shown(main).getView()).contains("Offline\nBob Smith\nOffline\n"));
        // polling stops when the screen goes
        menu(main, R.id.main_menu_account);
        assertNull(offline.refreshTimer);
    }

    @Test
    public void friendActions() throws Exception {
        String bob = aliceSharingWithBob();
        // The friend is placed on level 2, so the map key argument can be told apart from the
        // default level.
        http("POST", "ls/location", bob, "{\"app_id\":\"campus\",\"map_id\":\"eng-l2\",\"x\":10,\"y\":20}");
        // The directions label is formatted with his name once and reused for all three directions
        // cases below.
        String directions = main.getString(R.string.friends_location_sharing_directions_to, "Bob Smith");
        friends();
        waitFor(() -> texts(shown(main).getView()).contains("Bob Smith"));
        click(shown(main).getView(), "Bob Smith");
        choose(main.getString(R.string.friends_location_sharing_show_on_map));
        // Show on map opens a screen whose arguments carry the key of his map and app.
        assertEquals(EditorKey.forMap("eng-l2", "campus"), shown(main).getArguments().getSerializable("meridian.MapKey"));

        friends();
        waitFor(() -> texts(shown(main).getView()).contains("Bob Smith"));
        click(shown(main).getView(), "Bob Smith");
        choose(directions);
        assertTrue(shown(main) instanceof MapFragment);
        // Directions open the map screen with a pending destination argument.
        assertNotNull(shown(main).getArguments().getSerializable("meridian.PendingDestinationKey"));

        // sharing, but on no map: directions can only say so
        http("POST", "ls/location", bob, "{\"app_id\":\"campus\",\"x\":10,\"y\":20}");
        friends();
        waitFor(() -> texts(shown(main).getView()).contains("Bob Smith"));
        click(shown(main).getView(), "Bob Smith");
        choose(directions);
        // With a location that has no map_id, directions lead to the offline message dialog.
        assertTrue(dialogTexts().contains(main.getString(R.string.friends_location_sharing_offline)));
        // The dialog is dismissed so that the next dialogTexts check does not see it.
        ShadowDialog.getLatestDialog().dismiss();

        // in another location: that location opens
        http("POST", "ls/location", bob, "{\"app_id\":\"research-park\",\"map_id\":\"lab-l1\",\"x\":1,\"y\":2}");
        friends();
        waitFor(() -> texts(shown(main).getView()).contains("Bob Smith"));
        click(shown(main).getView(), "Bob Smith");
        choose(directions);
        // A location in another app switches the app id, and a MainActivity is started for that
        // app.
        waitFor(() -> "research-park".equals(MeridianApplication.getAppId()));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The friend is removed from the screen still held by main, and the removal is confirmed
        // in a dialog.
        click(shown(main).getView(), "Bob Smith");
        choose(main.getString(R.string.friends_location_sharing_remove_friend));
        confirm();
        String removed = main.getString(R.string.friends_location_sharing_remove_success);
        // The success text is looked for in the whole window, not only in the fragment.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains(removed));
        // After the removal, the server's friend list for this user is empty.
        assertEquals(0, http("GET", "ls/friends", me(), null).getJSONArray("results").length());
    }

    @Test
    public void createShareAndAcceptInvites() throws Exception {
        signIn(main, "alice.johnson@example.edu", "wonderland42");
        friends();
        menu(main, R.id.action_invite);
        // With Bluetooth off, the invite action shows only the request to turn it on.
        assertTrue(dialogTexts().contains(main.getString(R.string.friends_location_sharing_turn_ble_on)));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        menu(main, R.id.action_invite);
        // With Bluetooth on, the invite action creates an invite and starts a share intent. Its
        // text is the formatted message, one space, then the share URL, which is read back as the
        // first invite on the server.
        Intent share = nextStarted();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        String url = http("GET", "ls/invites", me(), null).getJSONArray("results").getJSONObject(0).getString("share_url");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.friends_location_sharing_want_to_share, main.getString(R.string.app_name)) + " " + url, text);
        // Inviting also starts the upload service.
        waitFor(() -> LocationSharing.shared().isUploadingServiceRunning());

        // Bob signs in on this device and opens the link of the shared text: accepting it makes Alice his friend
        menu(main, R.id.main_menu_account);
        waitFor(() -> texts(shown(main).getView()).contains("Alice Johnson"));
        // The account links list is scrolled to its end so the logout row is laid out and can be
        // clicked.
        AccountHarness.scrollToEnd(shown(main).getView().findViewById(R.id.facc_links));
        click(shown(main).getView(), main.getString(R.string.logout));
        waitFor(() -> MeridianApplication.getUserProfile() == null);
        signIn(main, "bob.smith@example.edu", "builder7");
        // The link is whatever follows the last space of the shared text.
        Uri link = Uri.parse(text.substring(text.lastIndexOf(' ') + 1));
        launch(link);
        String friend = main.getString(R.string.friends_location_sharing_is_now_friend, "Alice Johnson");
        // Accepting the invite shows the now-friend message in the window and lists the inviter on
        // the screen that is shown.
        waitFor(() -> texts(main.getWindow().getDecorView()).contains(friend));
        waitFor(() -> texts(shown(main).getView()).contains("Alice Johnson"));

        // the same link again: the server's error code gives the message
        launch(link);
        String invalid = main.getString(R.string.friends_location_sharing_error_invalid_invite);
        waitFor(() -> dialogTexts().contains(invalid));
        // The second opening finds the invite already used and gives the invalid-invite dialog,
        // and the new activity never shows the friend message.
        assertFalse(texts(main.getWindow().getDecorView()).contains(friend));
    }
}
