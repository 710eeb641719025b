/*
 * Tests how the launcher activity chooses where to go. With a location fix it opens the nearest
 * location in MainActivity. Without one, the number of locations served decides between the
 * picker, a single location or an error alert. Deep links and SSO authorization results steer or
 * come before that choice. Each test builds StartupActivity through launch, then reads the next
 * started screen from the application shadow and the current location id from MeridianApplication.
 * tearDown stops the activity, any second server started by serveOnly and the token refresh job,
 * and it empties the custom HTTP headers that sign-in sets.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;

import edu.tamu.engineering.enginearme.R;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The most recently launched activity, kept so that launch and tearDown can pause and stop it.
     */
    private ActivityController<StartupActivity> startup;
    /**
     * The second stub server from serveOnly; null until the first call, and stopped and replaced
     * on each later call.
     */
    private StubServer other;

    @Before
    public void setUp() {
        ServerHarness.start();
        app = RuntimeEnvironment.getApplication();
        WhitelabelPrefsManager.getInstance().setShowMobilePriming(false);
    }

    @After
    public void tearDown() {
        if (startup != null) {
            startup.pause().stop();
        }
        if (other != null) {
            other.stop();
        }
        // The SSO tests schedule the refresh job, so it is stopped here to keep it from running
        // into later tests.
        SsoHelper.stopRefreshTokenJob(app);
        // Sign-in writes Authorization and User-Email headers on the shared instance, so the next
        // test starts with none.
        Meridian.getShared().setCustomHttpHeaders(new HashMap<String, String>());
    }

    static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy and time are set so the fix is complete and current; the tests change only the
        // coordinates.
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the launcher activity; the one before it is in the background by then. */
    private StartupActivity launch(Intent intent) {
        // The previous controller is paused and stopped before the field is overwritten, because
        // tearDown can stop only the last one.
        if (startup != null) {
            startup.pause().stop();
        }
        startup = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        return startup.get();
    }

    /** The next screen started (the permission request, without a component, is skipped). */
    private Intent next() {
        final Intent[] next = new Intent[1];
        // Each poll takes the next started intent from the queue and discards those without a
        // component, so one call consumes every intent up to the returned screen.
        ServerHarness.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static String current() {
        return MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId();
    }

    private static void deny(StartupActivity activity) {
        // Calls the permission callback directly with request code 201, the code the test sees the
        // activity request, as if the user had refused fine location.
        activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    /** Waits for the alert, checks its message start, taps OK. */
    private static void answerAlert(String message) {
        ServerHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.startsWith(message));
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK button triggers, such as finishing, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second server replacement whose sample data holds only the given locations. */
    private void serveOnly(String... ids) throws Exception {
        File dir = tmp.newFolder();
        // The path is resolved against the working directory, so the tests must run from the
        // module root.
        JSONArray apps = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/apps.json")), "UTF-8"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            if (Arrays.asList(ids).contains(apps.getJSONObject(i).getString("id"))) {
                kept.put(apps.getJSONObject(i));
            }
        }
        // Every file other than apps is written as an empty JSON array, so the new server holds
        // only the kept locations.
        for (String name : new String[] {"apps", "placemarks", "pages", "events", "tags", "users", "sso"}) {
            Files.write(new File(dir, name + ".json").toPath(), (name.equals("apps") ? kept.toString() : "[]").getBytes("UTF-8"));
        }
        if (other != null) {
            other.stop();
        }
        // Started with 0 as the port, and the API base URI is pointed at its URL, so later
        // requests reach this server instead of the harness one.
        other = new StubServer(dir).start(0);
        Meridian.getShared().setAPIBaseUri(Uri.parse(other.getBaseUrl()));
    }

    @Test
    public void launchWithFixOpensNearestLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A granted permission plus a cached fix at these coordinates is expected to resolve to
        // research-park.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5905, -96.357));
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent main = next();
        assertEquals(MainActivity.class.getName(), screen(main));
        assertEquals("research-park", current());
        assertTask(main);
    }

    /** The main screen opens in a task of its own, with the start screens cleared from beneath it. */
    static void assertTask(Intent main) {
        // Masking with both flags checks that each is set while ignoring any other flag bits.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, main.getFlags() & task);
    }

    @Test
    public void withoutFixTheNumberOfLocationsDecides() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is cached but the permission is denied, so the outcome rests on the list of
        // locations alone.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5905, -96.357));
        StartupActivity activity = launch(null);
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
        deny(activity);
        assertEquals(StartupShowLocationsActivity.class.getName(), screen(next()));
        // The stub data holds two locations, so startup shows the picker instead of choosing one.
        assertEquals(2, MeridianApplication.getApps().size());

        // With one location served, startup opens it directly.
        serveOnly("campus");
        deny(launch(null));
        assertEquals(MainActivity.class.getName(), screen(next()));
        assertEquals("campus", current());

        // With no locations served, an alert reports the load error and OK finishes the activity.
        serveOnly();
        activity = launch(null);
        deny(activity);
        answerAlert(app.getString(R.string.whitelabel_error_loading_locations));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutCachedFixWaitsThreeSecondsForAnUpdate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null);
        // After three seconds of looper time without a fix, startup stops waiting and shows the
        // picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(StartupShowLocationsActivity.class.getName(), screen(next()));

        launch(null);
        // A fix delivered during that wait is used as soon as it arrives.
        shadowOf(locationManager()).simulateLocation(fix(30.5905, -96.357));
        assertEquals(MainActivity.class.getName(), screen(next()));
        assertEquals("research-park", current());
    }

    @Test
    public void offlineShowsSnackbarAndContinuesWhenOnline() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The cached fix resolves to campus, which is what opens once the connection returns.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.6187, -96.3365));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        StartupActivity activity = launch(null);
        // Android hands the current (sticky) connectivity state to a new receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.error_no_internet), text.getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // No location was opened while offline.
        assertNull(MeridianApplication.getCurrentApp());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A second broadcast, now reporting a connection, resumes startup.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(MainActivity.class.getName(), screen(next()));
        assertEquals("campus", current());
    }

    @Test
    public void deepLinksChooseTheLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix resolves to campus, so each case below shows whether the link or the fix picked
        // the location.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.6187, -96.3365));
        Uri link = Uri.parse("appviewer://research-park/placemark/visitor-center");
        launch(new Intent(Intent.ACTION_VIEW, link));
        // The deep link naming research-park wins over the nearer campus, and the link is passed
        // on as the next screen's data.
        assertEquals(link, next().getData());
        assertEquals("research-park", current());

        // a sharing link that names no location: the nearest one
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("appviewer://meridian/sharing/locations")));
        assertEquals(MainActivity.class.getName(), screen(next()));
        assertEquals("campus", current());

        // An invite link that names campus keeps its data on the next screen.
        Uri sharing = Uri.parse("appviewer://meridian/sharing/locations/campus/invites/k1");
        launch(new Intent(Intent.ACTION_VIEW, sharing));
        assertEquals(sharing, next().getData());
        assertEquals("campus", current());

        // An https address of the same shape is not taken as a deep link: its data is dropped and
        // the nearest location opens.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://research-park/placemark/visitor-center")));
        assertNull(next().getData());
        assertEquals("campus", current());

        // without the location permission the link still decides
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deny(launch(new Intent(Intent.ACTION_VIEW, link)));
        Intent main = next();
        assertEquals(MainActivity.class.getName(), screen(main));
        assertEquals(link, main.getData());
        assertEquals("research-park", current());
    }

    // ---------------- SSO result ---------------- //

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        // Redirects are not followed, so for a 302 the Location header itself is returned; for the
        // sign-in page that is the app redirect URI with state and code.
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() read the whole body as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * The SSO settings saved when the login started, and the sign-in page's answer as it comes back
     * to the app: with the code the page issues (code null) or with the given one.
     */
    private Intent authorizationResult(String code, boolean userInfoEndpoint) throws Exception {
        // ServerHarness.start() supplies the running server's base URL; the SSO settings are the
        // first result of that location's sso endpoint.
        JSONObject settings = new JSONObject(get(ServerHarness.start().getBaseUrl() + "apps/research-park/sso"))
                .getJSONArray("results").getJSONObject(0);
        if (!userInfoEndpoint) {
            // Removed for the test that expects the user's badge without this endpoint.
            settings.remove("userinfo_endpoint");
        }
        // Saved as the app settings so the activity uses the same SSO configuration that the
        // request was built from.
        WhitelabelPrefsManager.getInstance().setAppSettings(AppSettings.fromJson(settings));
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(Uri.parse(settings.getString("authorization_endpoint")),
                        Uri.parse(settings.getString("token_endpoint"))),
                settings.getString("client_id"), "code", Uri.parse("appviewer://oauth"))
                .setScope(settings.getString("scope")).setLoginHint("bob.smith@example.edu").build();
        // With code null, the stub's authorization endpoint is called and its redirect target
        // parsed. Otherwise a redirect is built with the request's own state and the given code,
        // so only the code exchange can fail.
        Uri redirect = Uri.parse(code != null ? "appviewer://oauth?state=" + request.state + "&code=" + code
                : get(request.toUri().toString()));
        // The response is packed into an intent aimed at StartupActivity with the action that
        // marks an authorization response.
        return new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent()
                .setClass(app, StartupActivity.class).setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
    }

    @Test
    public void ssoResultSignsInAndContinuesStartup() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5905, -96.357));
        // The research-park fix chooses the location that opens after sign-in.
        launch(authorizationResult(null, true));
        assertEquals(MainActivity.class.getName(), screen(next()));
        String token = MeridianApplication.getUserProfile().getAccessToken();
        // The stub maps the access token back to the signed-in user's email, showing that the
        // token came from its token endpoint.
        assertEquals("bob.smith@example.edu", ServerHarness.start().userForToken(token));
        assertEquals("Bob Smith", MeridianApplication.getUserInfo().getName());
        assertEquals("Bearer " + token, Meridian.getShared().getCustomHttpHeaders().get("Authorization"));
        assertEquals("bob.smith@example.edu", Meridian.getShared().getCustomHttpHeaders().get("User-Email"));
        // the refresh job runs within the token's lifetime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        // A changed access token shows that the refresh replaced the token.
        ServerHarness.waitFor(() -> !token.equals(MeridianApplication.getUserProfile().getAccessToken()));
    }

    @Test
    public void ssoUserInfoFromIdTokenWithoutEndpoint() throws Exception {
        // No permission is granted here, since only the user info is checked.
        launch(authorizationResult(null, false));
        ServerHarness.waitFor(() -> MeridianApplication.getUserInfo() != null);
        assertEquals("Staff", MeridianApplication.getUserInfo().getBadge());
    }

    @Test
    public void ssoExchangeFailureShowsErrorAndFailedResponseCloses() throws Exception {
        // The stub never issued this code, so the exchange fails, the login error alert appears
        // and OK finishes the activity.
        StartupActivity activity = launch(authorizationResult("not-issued", true));
        answerAlert(app.getString(R.string.account_error_logging_in));
        assertTrue(activity.isFinishing());

        // An intent with the failure action finishes startup without any alert.
        activity = launch(new Intent("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE").setClass(app, StartupActivity.class));
        assertTrue(activity.isFinishing());
    }
}
