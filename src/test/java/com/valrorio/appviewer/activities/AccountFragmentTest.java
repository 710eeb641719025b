/*
 * Robolectric tests of the account screen inside MainActivity, run against the stub server. They
 * cover password and single sign-on login, the form's links, a profile load after the server ended
 * the session, the location-sharing switch and its notification, revoking invites, changing the
 * photo, and logout. Each test opens an app id through AccountHarness and keeps the controller in
 * a field so tearDown can close it. AccountHarness and ServerHarness.waitFor move the app forward
 * by idling the main looper while requests answer on background threads.
 */
package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.AccountHarness.choose;
import static com.valrorio.appviewer.AccountHarness.click;
import static com.valrorio.appviewer.AccountHarness.confirm;
import static com.valrorio.appviewer.AccountHarness.dialogTexts;
import static com.valrorio.appviewer.AccountHarness.find;
import static com.valrorio.appviewer.AccountHarness.http;
import static com.valrorio.appviewer.AccountHarness.idle;
import static com.valrorio.appviewer.AccountHarness.login;
import static com.valrorio.appviewer.AccountHarness.menu;
import static com.valrorio.appviewer.AccountHarness.nextStarted;
import static com.valrorio.appviewer.AccountHarness.shown;
import static com.valrorio.appviewer.AccountHarness.texts;
import static com.valrorio.appviewer.ServerHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.valrorio.appviewer.AccountHarness;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.services.LocationSharingService;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import edu.tamu.engineering.enginearme.R;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * open() sets this field and tearDown reads it; loginFormLinks reassigns it through a second
     * open, and the sharing test drives its lifecycle directly.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The field stays null when a test fails before opening, and then there is nothing to
        // close.
        if (controller != null) {
            AccountHarness.close(controller);
        }
    }

    private MainActivity open(String appId) {
        controller = AccountHarness.open(appId, null);
        return controller.get();
    }

    @Test
    public void passwordLoginFollowsRedirectAndShowsProfile() {
        MainActivity main = open("campus");
        // a page that needs the user's token asks for a login first
        LinkEvent.create(Link.create("Portal", "https://www.example.edu/portal", Link.Mode.HOSTED, true)).post();
        // Idling lets the posted link event reach MainActivity, which swaps the fragment before
        // the check.
        idle();
        assertTrue(shown(main) instanceof AccountFragment);

        // A wrong password leaves no user profile and shows the login error in a dialog.
        login(main, "alice.johnson@example.edu", "wrong");
        assertNull(MeridianApplication.getUserProfile());
        assertTrue(dialogTexts().contains(main.getString(R.string.account_error_logging_in)));

        // The same address with spaces around it still logs in with the right password.
        login(main, " alice.johnson@example.edu ", "wonderland42");
        assertNotNull(MeridianApplication.getUserProfile());
        idle();
        // After a successful login, the web page that asked for the token is shown instead of the
        // account form.
        assertTrue(shown(main) instanceof WebPageFragment);
        // the LoginEvent gives the account its location-sharing user
        waitFor(() -> MeridianApplication.getCurrentUser() != null);
        // This checks the full_name field of the location-sharing user's JSON, not the login
        // profile.
        assertEquals("Alice Johnson", MeridianApplication.getCurrentUser().getJSON().optString("full_name"));

        menu(main, R.id.main_menu_account);
        // The profile loads asynchronously after the menu item opens the account screen, so the
        // test waits for the name to appear.
        waitFor(() -> texts(shown(main).getView()).contains("Alice Johnson"));
        String profile = texts(shown(main).getView());
        // the account's image, over a circle
        assertTrue(shown(main).getView().findViewById(R.id.facc_avatar).getBackground() instanceof ShapeDrawable);
        // The profile text is the assertion message, so a failure shows what was actually
        // rendered.
        assertTrue(profile, profile.contains("Graduate Student") && profile.contains("Robotics Group")
                && profile.contains("Course portal"));
        // Tapping the row labelled Welcome opens a PageFragment.
        click(shown(main).getView(), "Welcome");
        assertTrue(shown(main) instanceof PageFragment);
    }

    /** A browser on the device, for AppAuth to hand the sign-in page to. */
    private static void installBrowser() {
        // AppAuth hands the sign-in page to a browser, so the package manager needs an activity
        // that resolves browsable VIEW intents for http and https.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // The fake browser package is also given a signature entry.
        browser.signatures = new Signature[]{new Signature("0a0b")};
        pm.installPackage(browser);
        ComponentName view = new ComponentName("org.example.browser", "org.example.browser.View");
        pm.addActivityIfNotPresent(view);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(view, filter);
    }

    @Test
    public void ssoLoginGoesThroughAppAuthAndBackToMainActivity() throws Exception {
        // The browser has to exist before the login button is pressed, because AppAuth looks for
        // one when it starts.
        installBrowser();
        MainActivity main = open("research-park");
        menu(main, R.id.main_menu_account);
        View form = shown(main).getView();
        // This app's form hides the password field, which marks single sign-on.
        assertEquals(View.INVISIBLE, form.findViewById(R.id.facc_inputlayout_password).getVisibility());
        form.findViewById(R.id.facc_login_button).performClick();

        // the SSO settings are fetched and the request handed to AppAuth
        Intent start = nextStarted();
        assertEquals(AuthorizationManagementActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, start).setup();
        Uri page = nextStarted().getData();
        // The page's client_id query parameter must be the one from this app's SSO settings.
        assertEquals("research-park-app", page.getQueryParameter("client_id"));

        // the browser: the sign-in page sends it back to the app's redirect address
        HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read the way a
        // browser would see them.
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        // The redirect target becomes the browsable VIEW intent a browser would fire.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving that intent checks that the manifest routes the redirect address to AppAuth's
        // receiver activity.
        ResolveInfo receiver = main.getPackageManager().resolveActivity(back, 0);
        assertEquals(RedirectUriReceiverActivity.class.getName(), receiver.activityInfo.name);
        // create() is enough: the receiver forwards the response to the management activity, which
        // shows up as a started intent.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, back).create();
        // The forwarded intent is delivered through newIntent between pause and resume, as when
        // the activity returns to the front.
        auth.pause().newIntent(nextStarted()).resume();

        // AppAuth's result intent goes to MainActivity, which hands the code to the startup
        Intent result = nextStarted();
        // The result intent is identified by its action rather than a component.
        assertEquals("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE", result.getAction());
        Robolectric.buildActivity(MainActivity.class, result).create();
        // Handling the result stores this app's client id in the white-label settings.
        assertEquals("research-park-app", WhitelabelPrefsManager.getInstance().getAppSettings().getClientId());
        Intent startup = nextStarted();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        // The startup intent must carry a parsable authorization response with a code, and with
        // what createTokenExchangeRequest needs.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(startup);
        assertNotNull(response.authorizationCode);
        assertNotNull(response.createTokenExchangeRequest());
    }

    @Test
    public void ssoWithoutSettingsShowsDialog() throws Exception {
        MainActivity main = open("campus");
        JSONObject json = MeridianApplication.getCurrentApp().getJson();
        // sso_enabled is switched on in the current app's JSON, so the login button takes the SSO
        // path; the test expects no SSO settings for it.
        MeridianApplication.setCurrentApp(AppItem.fromJson(json.put("sso_enabled", true)));
        menu(main, R.id.main_menu_account);
        shown(main).getView().findViewById(R.id.facc_login_button).performClick();
        // The missing-configuration message arrives in a dialog once the settings request answers.
        waitFor(() -> dialogTexts().contains(main.getString(R.string.account_no_SSO_config)));
        AlertDialog noConfig = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, noConfig.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        // Pressing the positive button must close the dialog, which is checked after idling.
        noConfig.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(noConfig.isShowing());

        // no answer from the server: the loading dialog closes and the login error shows
        Meridian.getShared().setAPIBaseUri(Uri.parse("http://127.0.0.1:1/api/"));
        shown(main).getView().findViewById(R.id.facc_login_button).performClick();
        // Right after the click, the latest dialog is the loading dialog. It is captured now
        // because the error dialog replaces it as the latest.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> dialogTexts().contains(main.getString(R.string.account_error_logging_in)));
        // The loading dialog must be dismissed when the request fails, not left behind the error.
        assertFalse(loading.isShowing());
    }

    @Test
    public void loginFormLinks() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = open("campus");
        menu(main, R.id.main_menu_account);
        click(shown(main).getView(), main.getString(R.string.account_create_account));
        // The create-account row starts an activity whose URL extra holds this app's address.
        assertEquals("https://www.example.edu/accounts/new", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
        click(shown(main).getView(), main.getString(R.string.account_forgot_password));
        assertEquals("https://www.example.edu/accounts/reset", shadowOf(app).getNextStartedActivity().getStringExtra("URL"));
        click(shown(main).getView(), main.getString(R.string.account_continue_as_guest));
        // Continue-as-guest leads to the friends screen.
        assertTrue(shown(main) instanceof FriendsFragment);

        // research-park has neither address
        AccountHarness.close(controller);
        main = open("research-park");
        menu(main, R.id.main_menu_account);
        // find() returns null when no view carries the text, so both rows are absent for
        // research-park.
        assertNull(find(shown(main).getView(), main.getString(R.string.account_create_account)));
        assertNull(find(shown(main).getView(), main.getString(R.string.account_forgot_password)));
    }

    private MainActivity loggedIn() {
        MainActivity main = open("campus");
        // AccountHarness.signIn does the whole login, so later tests begin with a profile and a
        // current user.
        AccountHarness.signIn(main, "alice.johnson@example.edu", "wonderland42");
        return main;
    }

    /** Opens Account and waits for the profile. */
    private View profile(MainActivity main) {
        menu(main, R.id.main_menu_account);
        // The profile is ready once the user's name is in the view, so later finds do not race the
        // load.
        waitFor(() -> texts(shown(main).getView()).contains("Alice Johnson"));
        return shown(main).getView();
    }

    @Test
    public void failedProfileLoadOffersLogout() throws Exception {
        MainActivity main = loggedIn();
        String token = MeridianApplication.getUserProfile().getAccessToken();
        // the session has ended at the server
        assertEquals(204, http("POST", "logout", token, null).getInt("status"));
        menu(main, R.id.main_menu_account);
        waitFor(() -> dialogTexts().contains(main.getString(R.string.account_error_loading)));
        // Confirming the error dialog logs out locally, clearing the profile and the user, and
        // returns to the map.
        confirm();
        assertNull(MeridianApplication.getUserProfile());
        assertNull(MeridianApplication.getCurrentUser());
        assertTrue(shown(main) instanceof MapFragment);
    }

    @Test
    public void shareSwitchStartsAndStopsPosting() throws Exception {
        MainActivity main = loggedIn();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // the profile turns sharing on as the user left it; with Bluetooth off it says so
        View root = profile(main);
        // Bluetooth is off at this point, so turning sharing back on shows the turn-Bluetooth-on
        // dialog and leaves the switch unchecked.
        assertTrue(dialogTexts().contains(main.getString(R.string.friends_location_sharing_turn_ble_on)));
        SwitchCompat share = root.findViewById(R.id.facc_share_switch);
        assertFalse(share.isChecked());
        assertFalse(LocationSharing.shared().isUploadingServiceRunning());

        // With Bluetooth enabled on the adapter's shadow, the next tap on the switch can start the
        // uploading service.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        share.performClick();
        // The posted notification is the sign that sharing has started.
        waitFor(() -> notifications.size() > 0);
        assertTrue(LocationSharing.shared().isUploadingServiceRunning() && share.isChecked());
        Notification sharing = notifications.getAllNotifications().get(0);
        // The sharing notification is ongoing, so the user cannot swipe it away.
        assertTrue((sharing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(main.getString(R.string.friends_location_sharing_notification_sharing_location),
                sharing.extras.getString(Notification.EXTRA_TITLE));
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        // Robolectric only records started services, so the service is built and given its start
        // command by hand.
        Robolectric.buildService(LocationSharingService.class, service).create().startCommand(0, 1);

        // the notification's stop action
        assertEquals(main.getString(R.string.friends_location_sharing_pause_sharing), sharing.actions[0].title);
        // The first action's pending intent is sent directly, as a tap on the notification's pause
        // button.
        sharing.actions[0].actionIntent.send();
        waitFor(() -> !share.isChecked());
        assertFalse(LocationSharing.shared().isUploadingServiceRunning());
        // Stopping from the notification must clear the saved sharing preference, unchecking the
        // switch and removing the notification.
        assertFalse(WhitelabelPrefsManager.getInstance().isSharingLocation());
        assertEquals(0, notifications.size());

        share.performClick();
        waitFor(() -> LocationSharing.shared().isUploadingServiceRunning());
        // A second tap turns sharing off again and clears the preference.
        share.performClick();
        waitFor(() -> !LocationSharing.shared().isUploadingServiceRunning());
        assertFalse(WhitelabelPrefsManager.getInstance().isSharingLocation());

        // back from another screen, the switch still starts sharing
        controller.pause().stop().start().resume();
        share.performClick();
        waitFor(() -> LocationSharing.shared().isUploadingServiceRunning());
    }

    @Test
    public void revokeInvites() throws Exception {
        MainActivity main = loggedIn();
        // The location-sharing user's key is the credential for the invite endpoints called
        // through http().
        String me = MeridianApplication.getCurrentUser().getKey();
        // This creates an invite at the server, so the profile shows the revoke row.
        http("POST", "ls/invites", me, "{\"app_id\":\"campus\"}");
        View root = profile(main);
        String revoke = main.getString(R.string.account_revoke_invitations_dialog_title);
        waitFor(() -> find(root, revoke) != null);
        click(root, revoke);
        // confirm() accepts the revoke dialog.
        confirm();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.account_location_sharing_revoked)));
        assertNull(find(root, revoke));
        // The server must hold no invites afterwards.
        assertEquals(0, http("GET", "ls/invites", me, null).getJSONArray("results").length());

        // a refused revoke says so and keeps the row
        http("POST", "ls/invites", me, "{\"app_id\":\"campus\"}");
        View again = profile(main);
        waitFor(() -> find(again, revoke) != null);
        click(again, revoke);
        // The current user is replaced with key "unknown" before confirming, so the revoke request
        // is sent as a different user, and the test expects the server to refuse it.
        LocationSharing.shared().setCurrentUser(User.fromJSON(new JSONObject().put("key", "unknown")));
        confirm();
        waitFor(() -> texts(main.getWindow().getDecorView()).contains(main.getString(R.string.wl_error_generic)));
        // After the refusal, the revoke row is still shown.
        assertNotNull(find(again, revoke));
    }

    @Test
    public void pickCropUploadAndRemovePhoto() throws Exception {
        MainActivity main = loggedIn();
        View root = profile(main);
        File picked = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The picked picture is 80 by 40 pixels.
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // a large picture handed back to the fragment is cropped from its scaled-down copy
        File large = new File(main.getCacheDir(), "large.png");
        try (FileOutputStream out = new FileOutputStream(large)) {
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The fragment's onActivityResult is called directly with request code 1234 and the large
        // file, skipping the chooser.
        shown(main).onActivityResult(1234, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(large)));
        Uri scaled = shadowOf(main).getNextStartedActivityForResult().intent.getData();
        // The copy handed to the cropper is scaled down: 1280 wide becomes 640 wide.
        assertEquals(640, BitmapFactory.decodeStream(main.getContentResolver().openInputStream(scaled)).getWidth());

        root.findViewById(R.id.facc_avatar).performClick();
        // choose() picks the select-picture item from the dialog opened by tapping the avatar.
        choose(main.getString(R.string.friends_location_sharing_select_picture));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser's result returns the 80 by 40 file, and the fragment then starts the crop
        // activity for a result.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        // The cropper's result code and intent, read from its shadow, are passed back to
        // MainActivity as the crop result.
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        waitFor(() -> MeridianApplication.getCurrentUser().getPhotoURL() != null);
        HttpURLConnection photo = (HttpURLConnection) new URL(MeridianApplication.getCurrentUser().getPhotoURL()).openConnection();
        Bitmap uploaded = BitmapFactory.decodeStream(photo.getInputStream());
        // The 80 by 40 picture comes back from the server as 40 by 40, a square on its shorter
        // side.
        assertEquals(40, uploaded.getWidth());
        assertEquals(40, uploaded.getHeight());

        // the avatar offers Remove once the account has been refreshed with the new photo
        waitFor(() -> {
            root.findViewById(R.id.facc_avatar).performClick();
            AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
            // The items dialog is retried until it has two entries, meaning Remove is offered;
            // other dialogs are dismissed so they do not pile up.
            boolean offered = items.getListView().getAdapter().getCount() == 2;
            if (!offered) {
                items.dismiss();
            }
            return offered;
        });
        choose(main.getString(R.string.friends_location_sharing_remove));
        // Removing the photo clears the photo URL of the user stored in preferences.
        waitFor(() -> WhitelabelPrefsManager.getInstance().getCurrentUser().getPhotoURL() == null);
    }

    @Test
    public void logoutStopsSharingFirst() throws Exception {
        // Bluetooth is on before login, so opening the profile restarts sharing without a dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = loggedIn();
        String token = MeridianApplication.getUserProfile().getAccessToken();
        View root = profile(main);
        waitFor(() -> LocationSharing.shared().isUploadingServiceRunning());
        // Scrolling the links list to its end binds the logout row, so click() can find it.
        AccountHarness.scrollToEnd(root.findViewById(R.id.facc_links));
        click(root, main.getString(R.string.logout));
        waitFor(() -> MeridianApplication.getUserProfile() == null);
        // Logout stops sharing and clears both the in-memory user and the stored user.
        assertFalse(LocationSharing.shared().isUploadingServiceRunning());
        assertNull(MeridianApplication.getCurrentUser());
        assertNull(WhitelabelPrefsManager.getInstance().getCurrentUser());
        assertTrue(shown(main) instanceof MapFragment);
        // The old token must be rejected by the server with 401, which shows the session ended
        // there too.
        waitFor(() -> http("GET", "account", token, null).optInt("status") == 401);
    }
}
