package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.support.design.R;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoopbackConnectionBuilder.class, instrumentedPackages = "net.openid.appauth.connectivity")
public class StartupActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final List<StubServer> servers = new ArrayList<>();

    @Before
    public void setUp() {
        ServerHarness.start();
        app = RuntimeEnvironment.getApplication();
        WhitelabelPrefsManager.getInstance().setShowMobilePriming(false);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop();
        }
        for (StubServer s : servers) {
            s.stop();
        }
        SsoHelper.stopRefreshTokenJob(app);
        Meridian.getShared().setCustomHttpHeaders(new java.util.HashMap<String, String>());
    }

    private void fixAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Starts the launcher activity; the one before it has gone to the background (a new screen is on top). */
    private StartupActivity launch(Intent intent) {
        for (ActivityController<?> c : started) {
            c.pause().stop();
        }
        started.clear();
        ActivityController<StartupActivity> c = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    private Intent waitForStarted() {
        final Intent[] next = new Intent[1];
        // (the permission request is started too, without a component)
        ServerHarness.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private Dialog waitForDialog() {
        ServerHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The user refuses the location permission asked for at launch. */
    private static void deny(StartupActivity activity) {
        activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
    }

    private static void clickOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A second server replacement whose data holds only the given locations. */
    private void serveOnly(String... ids) throws Exception {
        File dir = tmp.newFolder();
        for (File f : new File("stubs/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dir, "apps.json").toPath()), StandardCharsets.UTF_8));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (java.util.Arrays.asList(ids).contains(all.getJSONObject(i).getString("id"))) {
                kept.put(all.getJSONObject(i));
            }
        }
        Files.write(new File(dir, "apps.json").toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
        StubServer s = new StubServer(dir).start(0);
        servers.add(s);
        Meridian.getShared().setAPIBaseUri(Uri.parse(s.getBaseUrl()));
    }

    @Test
    public void launchWithFixOpensNearestLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(30.6187, -96.3365);
        launch(null);
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null);
        assertEquals("campus", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionSearchesWithoutFixAndShowsPicker() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(30.5905, -96.357);
        StartupActivity activity = launch(null);
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
        deny(activity);
        Intent picker = waitForStarted();
        assertEquals(StartupShowLocationsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(2, MeridianApplication.getApps().size());
        assertNull(MeridianApplication.getCurrentApp());
    }

    @Test
    public void withoutCachedFixWaitsThreeSecondsForAnUpdate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(StartupShowLocationsActivity.class.getName(), waitForStarted().getComponent().getClassName());

        launch(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5905);
        fix.setLongitude(-96.357);
        fix.setAccuracy(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals(MainActivity.class.getName(), waitForStarted().getComponent().getClassName());
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
    }

    @Test
    public void oneLocationOpensItAndNoneShowsLoadError() throws Exception {
        serveOnly("research-park");
        deny(launch(null));
        Intent main = waitForStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());

        serveOnly();
        StartupActivity activity = launch(null);
        deny(activity);
        Dialog dialog = waitForDialog();
        assertEquals(app.getString(edu.tamu.engineering.enginearme.R.string.whitelabel_error_loading_locations), message(dialog));
        clickOk(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsSnackbarAndContinuesWhenOnline() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(30.6187, -96.3365);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        StartupActivity activity = launch(null);
        // Android hands the current (sticky) connectivity state to a new receiver.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertEquals(app.getString(edu.tamu.engineering.enginearme.R.string.error_no_internet), text.getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(MeridianApplication.getCurrentApp());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null);
        assertEquals("campus", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
    }

    @Test
    public void deepLinksChooseTheLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(30.6187, -96.3365);
        Uri link = Uri.parse("appviewer://research-park/placemark/visitor-center");
        launch(new Intent(Intent.ACTION_VIEW, link));
        Intent main = waitForStarted();
        assertEquals(link, main.getData());
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());

        Uri sharing = Uri.parse("appviewer://meridian/sharing/locations/campus/invites/k1");
        launch(new Intent(Intent.ACTION_VIEW, sharing));
        main = waitForStarted();
        assertEquals(sharing, main.getData());
        assertEquals("campus", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());

        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://research-park/placemark/visitor-center")));
        main = waitForStarted();
        assertNull(main.getData());
        assertEquals("campus", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
    }

    // ---------------- SSO result ---------------- //

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The settings saved when the login started, and the sign-in page's redirect back to the app. */
    private Intent authorizationResult(String code, boolean userInfoEndpoint) throws Exception {
        String base = ServerHarness.start().getBaseUrl();
        JSONObject settings = new JSONObject(get(base + "apps/research-park/sso")).getJSONArray("results").getJSONObject(0);
        if (!userInfoEndpoint) {
            settings.remove("userinfo_endpoint");
        }
        WhitelabelPrefsManager.getInstance().setAppSettings(AppSettings.fromJson(settings));
        AuthorizationRequest request = new AuthorizationRequest.Builder(
                new AuthorizationServiceConfiguration(Uri.parse(settings.getString("authorization_endpoint")),
                        Uri.parse(settings.getString("token_endpoint"))),
                settings.getString("client_id"), "code", Uri.parse("appviewer://oauth"))
                .setScope(settings.getString("scope")).setLoginHint("bob.smith@example.edu").build();
        Uri redirect = code != null ? Uri.parse("appviewer://oauth?state=" + request.state + "&code=" + code)
                : Uri.parse(get(request.toUri().toString()));
        Intent intent = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        return intent.setClass(app, StartupActivity.class).setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE");
    }

    @Test
    public void ssoResultSignsInAndContinuesStartup() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(30.5905, -96.357);
        launch(authorizationResult(null, true));
        ServerHarness.waitFor(() -> MeridianApplication.getCurrentApp() != null);
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
        String token = MeridianApplication.getUserProfile().getAccessToken();
        assertEquals("bob.smith@example.edu", ServerHarness.start().userForToken(token));
        assertEquals("Bob Smith", MeridianApplication.getUserInfo().getName());
        assertEquals("Bearer " + token, Meridian.getShared().getCustomHttpHeaders().get("Authorization"));
        // the refresh job runs within the token's lifetime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3600));
        ServerHarness.waitFor(() -> !token.equals(MeridianApplication.getUserProfile().getAccessToken()));
    }

    @Test
    public void ssoUserInfoFromIdTokenWithoutEndpoint() throws Exception {
        launch(authorizationResult(null, false));
        ServerHarness.waitFor(() -> MeridianApplication.getUserInfo() != null);
        assertEquals("Bob Smith", MeridianApplication.getUserInfo().getName());
        assertEquals("Staff", MeridianApplication.getUserInfo().getBadge());
    }

    @Test
    public void ssoExchangeFailureShowsErrorAndFailedResponseCloses() throws Exception {
        StartupActivity activity = launch(authorizationResult("not-issued", true));
        Dialog dialog = waitForDialog();
        assertTrue(message(dialog).startsWith(app.getString(edu.tamu.engineering.enginearme.R.string.account_error_logging_in)));
        clickOk(dialog);
        assertTrue(activity.isFinishing());

        activity = launch(new Intent("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE").setClass(app, StartupActivity.class));
        assertTrue(activity.isFinishing());
    }
}
