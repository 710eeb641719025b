/*
 * Drives the first-launch flow: each test starts StartupActivity with either a launcher intent or
 * a deep link, captures the intent it starts, and rebuilds MobilePrimingActivity from that exact
 * intent, so priming sees what startup handed it. The tests then step the pager with the continue
 * button, deliver permission results and location fixes by hand, and check where the flow ends:
 * MainActivity on the nearest or linked location, or the location picker. Priming is switched on
 * in prefs before each test, because finishing it switches it off. Every priming controller built
 * is kept so tearDown can pause and stop it.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;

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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobilePrimingActivityTest {

    /**
     * One array is passed both to the shadow grant and to onRequestPermissionsResult, so the
     * granted state and the delivered result name the same permission.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;
    /**
     * Holds only priming controllers built by priming(); startup controllers are stopped there and
     * never added, so tearDown does not touch them.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        ServerHarness.start();
        app = RuntimeEnvironment.getApplication();
        // Startup routes to the priming screen only while this flag is on; the first test shows
        // that completing priming clears it.
        WhitelabelPrefsManager.getInstance().setShowMobilePriming(true);
    }

    @After
    public void tearDown() {
        // Pauses then stops each activity, the reverse of the resume and start that setup()
        // performed.
        for (ActivityController<?> c : started) {
            c.pause().stop();
        }
    }

    private Intent nextScreen() {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand back the intent it found.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents without a component
        // are dropped while polling and the result is the first explicit start; a null from an
        // empty queue just makes waitFor try again.
        ServerHarness.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /**
     * Stamped with the current time and an accuracy of 15 so the fix reads as a fresh, precise GPS
     * reading.
     */
    private static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(15);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The first launch: startup hands over to the priming screen. */
    private MobilePrimingActivity priming(Uri link) {
        // ACTION_VIEW with the link imitates opening a deep link; without one, a launcher intent
        // imitates a tap on the app icon.
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class,
                link != null ? new Intent(Intent.ACTION_VIEW, link)
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The captured intent is passed on unchanged, so any link data reaches the priming screen
        // as startup sent it.
        Intent intent = nextScreen();
        assertEquals(MobilePrimingActivity.class.getName(), intent.getComponent().getClassName());
        // Startup is stopped before priming is built so only one activity is in the foreground.
        startup.pause().stop();
        ActivityController<MobilePrimingActivity> c = Robolectric.buildActivity(MobilePrimingActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Page 0 is the introduction, where continue asks for location; page 1 is reached once a
     * permission result arrives, granted or denied.
     */
    private static int page(MobilePrimingActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager_introduction)).getCurrentItem();
    }

    private static void tapContinue(MobilePrimingActivity activity) {
        activity.findViewById(R.id.continue_button).performClick();
    }

    @Test
    public void primingAsksPermissionThenOpensNearestLocation() {
        MobilePrimingActivity activity = priming(null);
        assertEquals(0, page(activity));
        tapContinue(activity);
        // On page 0, continue requests location with request code 201 instead of turning the page.
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting in the shadow before delivering the result makes later permission checks agree
        // with the result.
        shadowOf(app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(201, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, page(activity));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The last known fix is set before the second tap so it is available the moment priming
        // looks for the nearest location.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5905, -96.357));
        tapContinue(activity);
        assertFalse(WhitelabelPrefsManager.getInstance().isMobilePrimingEnabled());
        // A loading dialog covers the wait for the nearest location and is expected to be
        // dismissed once MainActivity has been started.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A fix at these coordinates is expected to select the location keyed "research-park".
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
        assertFalse(loading.isShowing());
        StartupActivityTest.assertTask(main);
    }

    @Test
    public void fixArrivingAfterContinueOpensNearest() {
        // Permission is already held, so the first continue still lands on page 1 with no request
        // shown to answer.
        shadowOf(app).grantPermissions(LOCATION);
        MobilePrimingActivity activity = priming(null);
        tapContinue(activity);
        assertEquals(1, page(activity));
        tapContinue(activity);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No last known fix exists here; the fix arrives only after continue, so priming has to
        // keep listening for updates after the tap.
        shadowOf(lm).simulateLocation(fix(30.5905, -96.357));
        nextScreen();
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
    }

    @Test
    public void deniedPermissionOpensTheLinkedLocationOrThePicker() {
        Uri link = Uri.parse("appviewer://main-campus/page/welcome");
        MobilePrimingActivity activity = priming(link);
        tapContinue(activity);
        // With location denied, the link decides: MainActivity receives the link as its data, and
        // the current location key is "campus".
        activity.onRequestPermissionsResult(201, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, page(activity));
        tapContinue(activity);
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(link, main.getData());
        assertEquals("campus", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());

        // The first run cleared the flag, so it is set again before a second launch, this time
        // with no link.
        WhitelabelPrefsManager.getInstance().setShowMobilePriming(true);
        activity = priming(null);
        tapContinue(activity);
        activity.onRequestPermissionsResult(201, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        tapContinue(activity);
        Intent picker = nextScreen();
        // Without a link or the permission, the flow falls back to the location picker, and
        // priming finishes itself.
        assertEquals(StartupShowLocationsActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnFirstPageLeavesTheApp() {
        MobilePrimingActivity activity = priming(null);
        // Back on the first page sends the task to the background and finishes priming instead of
        // returning to startup.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.isFinishing());
    }
}
