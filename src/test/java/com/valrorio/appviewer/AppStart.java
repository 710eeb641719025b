/*
 * Drives the app under Robolectric from its launcher activity through the screens it opens by
 * itself, and prints each distinct screen as text. run() starts the server replacement, grants
 * fine location and gives an enabled GPS provider a last known fix. It then loops: it idles the
 * main looper, builds any activity that was just started, and taps Continue on the priming screen
 * when no dialog shows. It stops after eight quiet seconds. print() and collect() turn the current
 * activity, its fragments and the latest showing dialog into the text that is compared and
 * printed.
 */
package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.activities.MobilePrimingActivity;
import com.valrorio.appviewer.activities.StartupActivity;

import edu.tamu.engineering.enginearme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under its host, Robolectric: the server replacement on a free loopback port,
 * then the launcher activity with the location permission granted and a device fix near a sample
 * location. The app runs its own flow; each screen it reaches is printed with its texts.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        // This must run before the activity is built, so the app's API base already points at the
        // local server when startup sends its first requests.
        ServerHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The coordinates can be overridden with -Dlat and -Dlng; otherwise the defaults are
        // parsed.
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "30.6187")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "-96.3365")));
        fix.setAccuracy(15);
        // The fix is stamped with the current time, so its age is near zero when the app reads the
        // last known location.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the first print sees a
        // laid-out window.
        Activity current = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        String shown = print(current, "");
        // quietUntil is an idle deadline that a new activity or changed texts push back. For
        // example, a screen change at 3 s keeps the loop running until at least 11 s.
        long quietUntil = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < quietUntil) {
            // Idling runs main-thread work that was posted meanwhile, including callbacks from
            // requests that finished on background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                // Activities started through the application context are recorded on the
                // application's shadow, not the activity's. Each get takes the intent off its
                // queue, so the intent is handled only once.
                next = shadowOf(app).getNextStartedActivity();
            }
            // Intents without a component name have no class to build and are skipped.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The new activity replaces current; the previous one is neither paused nor
                // destroyed.
                current = Robolectric.buildActivity(type, next).setup().get();
                quietUntil = System.currentTimeMillis() + 8000;
            }
            String now = print(current, shown);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Tapping only when no dialog shows leaves a permission or error dialog on screen for
            // the print.
            if (current instanceof MobilePrimingActivity && !current.isFinishing()
                    && (dialog == null || !dialog.isShowing())) {
                // The user reads the priming page and taps Continue.
                System.out.println("  (the user taps Continue)");
                current.findViewById(R.id.continue_button).performClick();
            }
            // Only a real change in the texts resets the deadline, so an unchanged screen ends the
            // run.
            if (!now.equals(shown)) {
                quietUntil = System.currentTimeMillis() + 8000;
            }
            shown = now;
            // The short sleep gives background request threads time before the next idle.
            Thread.sleep(50);
        }
    }

    /** Prints the screen when its texts changed since the last print; returns the texts. */
    private static String print(Activity activity, String before) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and only while it shows.
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            texts.append("  [dialog]\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        String name = activity.getClass().getSimpleName();
        if (activity instanceof FragmentActivity) {
            // The screen's name also lists each fragment in the support fragment manager, so a
            // fragment swap counts as a change even when the texts match.
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                name += " / " + f.getClass().getSimpleName();
            }
        }
        String screen = "== " + name + "\n" + texts;
        if (!screen.equals(before)) {
            System.out.print(screen);
        }
        return screen;
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited depth-first in index order, which fixes the order of lines
                // in the compared string.
                collect(group.getChildAt(i), out);
            }
        }
    }
}
