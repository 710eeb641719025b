/*
 * Tests the location picker that startup opens when the location permission is refused. Its list
 * shows a recent section, a header with the locations under it, and a logout row. The search field
 * filters by name, and tapping a location opens MainActivity with any deep link passed through, or
 * shows an error dialog if loading fails. picker takes StartupActivity through a denied permission
 * result to get the real intent it starts, then builds the picker from that intent. Each picker
 * controller is recorded in started so that tearDown can stop it.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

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
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupShowLocationsActivityTest {

    private Application app;
    /**
     * Picker controllers to stop in tearDown; the StartupActivity that picker builds is stopped at
     * once instead.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        ServerHarness.start();
        app = RuntimeEnvironment.getApplication();
        WhitelabelPrefsManager.getInstance().setShowMobilePriming(false);
        // Denied in every test, so startup always goes to the picker.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop();
        }
    }

    private Intent nextScreen() {
        final Intent[] next = new Intent[1];
        // Intents without a component, such as the permission request, are taken from the queue
        // and skipped.
        ServerHarness.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Launch without the location permission: the picker the startup opens, with its link. */
    private StartupShowLocationsActivity picker(Uri link) {
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class,
                link != null ? new Intent(Intent.ACTION_VIEW, link) : null).setup();
        startup.get().onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        Intent intent = nextScreen();
        assertEquals(StartupShowLocationsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not start the next activity by itself, so the picker is built from the
        // captured intent once startup is stopped.
        startup.pause().stop();
        ActivityController<StartupShowLocationsActivity> c = Robolectric.buildActivity(StartupShowLocationsActivity.class, intent).setup();
        started.add(c);
        // Idling lets the picker bind its list before rows reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static List<String> rows(StartupShowLocationsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.ssl_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so rows beyond the 1600 pixel height would be missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headers are plain TextViews; location rows hold their name in a child view.
            TextView text = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.ssl_location_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static void tap(StartupShowLocationsActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.ssl_list);
        // lastIndexOf picks the entry lower in the list when a name also appears under the recent
        // header. The index matches the child index because both come from the same layout pass.
        int index = rows(activity).lastIndexOf(name);
        list.getChildAt(index).performClick();
    }

    @Test
    public void pickerListsRecentAndLocationsAndOpensTheTappedOne() {
        // an earlier visit left campus as the recent location
        AppOpener.forApp(EditorKey.forApp("campus")).post();
        // Once the saved app is set, campus becomes the recent entry; the screens started by
        // opening it are cleared so that nextScreen sees only the picker.
        ServerHarness.waitFor(() -> MeridianApplication.getSavedApp() != null);
        shadowOf(app).clearNextStartedActivities();

        // a link that names no location
        Uri link = Uri.parse("appviewer://events/e1");
        StartupShowLocationsActivity activity = picker(link);
        List<String> rows = rows(activity);
        // The order of locations within the section is not fixed, so only membership is checked.
        assertEquals(Arrays.asList("RECENT", "Main Campus", "COLLEGE OF ENGINEERING"), rows.subList(0, 3));
        assertEquals(6, rows.size());
        assertTrue(rows.subList(3, 5).containsAll(Arrays.asList("Main Campus", "Research Park")));
        assertEquals(app.getString(R.string.logout), rows.get(5));

        tap(activity, "Research Park");
        Dialog loading = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the tapped location loads, and it is dismissed once
        // MainActivity starts.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The link that named no location reaches the main screen unchanged.
        assertEquals(link, main.getData());
        assertEquals("research-park", MeridianApplication.getCurrentApp().getLocationInfo().getKey().getId());
        assertFalse(loading.isShowing());
    }

    @Test
    public void searchFiltersByNameAndBlankShowsAll() {
        StartupShowLocationsActivity activity = picker(null);
        assertEquals(3, rows(activity).size());
        activity.searchView.setQuery("PARK", false);
        // Matching ignores case and leaves out the header and logout rows.
        assertEquals(Arrays.asList("Research Park"), rows(activity));
        // A whitespace query counts as empty and restores every row.
        activity.searchView.setQuery("  ", false);
        assertEquals(3, rows(activity).size());
        tap(activity, app.getString(R.string.logout));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedOpenShowsError() {
        StartupShowLocationsActivity activity = picker(null);
        // Moving the API base URI before the tap makes loading the tapped location fail.
        Meridian.getShared().setAPIBaseUri(Uri.parse("http://127.0.0.1:1/api/"));
        tap(activity, "Main Campus");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The error dialog replaces the progress dialog as the latest one, so waiting for that
        // change means the failure has been handled.
        ServerHarness.waitFor(() -> ShadowDialog.getLatestDialog() != loading);
        assertFalse(loading.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.loading_location_error), message.getText().toString());
    }
}
