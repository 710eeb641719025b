/*
 * Opens MainActivity for "campus" through MapHarness, loads the "eng-l1" map and opens placemark
 * sheets by feeding marker clicks to the MapView, then waits for the PlacemarkSheetFragment
 * callout to fill. The test subscribes itself on the default EventBus, so every link a row posts
 * lands in posted. The tests cover the sheet's title, image frame, description and rows, rebinding
 * rows, closing on a map click, replacement by another marker, link rows that post links or open
 * another sheet, the call permission flow, and a placemark missing from server data. tearDown
 * restores the time zone and returns removed placemarks to the harness's server data, so later
 * tests see it unchanged.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrorio.appviewer.MapHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.maps.MapView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class PlacemarkSheetFragmentTest {

    private ActivityController<MainActivity> main;
    /**
     * Links from every LinkEvent posted while the test is registered, oldest first.
     */
    private final List<Link> posted = new ArrayList<>();
    /**
     * Placemarks a test takes out of server data; tearDown adds them back.
     */
    private final List<JSONObject> removed = new ArrayList<>();

    @Subscribe
    public void onLinkEvent(LinkEvent event) {
        posted.add(event.getLink());
    }

    /**
     * Read when the instance is built, before setUp changes the default, so tearDown can restore
     * the zone this test started with.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // the venue's: event dates are shown in local time
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "4a5b6c7d8e9f0a1b");
        // Unregistering in tearDown keeps instances from earlier tests from collecting this test's
        // events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        EventBus.getDefault().unregister(this);
        MapHarness.close(main);
        MapHarness.serverData("placemarks").addAll(removed);
    }

    /** Opens the placemark's sheet from its marker and waits for rows (name|detail, "+" for a calendar icon). */
    private View sheet(MapView map, String name, int rows) {
        // Feeds the click straight to the MapView, just as a tap on the marker would.
        map.onMarkerClick(MapHarness.marker(map, name));
        MainActivity activity = main.get();
        // The sheet can appear before its rows, so the wait needs both a PlacemarkSheetFragment
        // callout and at least the requested number of rows.
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment
                && rows(MapHarness.callout(activity).getView()).size() >= rows);
        return MapHarness.callout(activity).getView();
    }

    private static RecyclerView list(View sheet) {
        return MapHarness.laidOut(sheet.findViewById(R.id.fps_links));
    }

    private static List<String> rows(View sheet) {
        RecyclerView list = list(sheet);
        List<String> rows = new ArrayList<>();
        // Reads the recycler's child views, so only rows laid out as children are counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.fps_section_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.fps_section_details)).getText().toString().replaceAll("(\\d{4}).*", "$1")
                    + (row.findViewById(R.id.fps_upload_icon).getVisibility() == View.VISIBLE ? "+" : ""));
        }
        return rows;
    }

    private static void tapRow(View sheet, int position) {
        list(sheet).getChildAt(position).performClick();
    }

    @Test
    public void markerOpensSheetWithDetailsAndDeselectClosesIt() {
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        MapView map = MapHarness.loadedMap(activity, "eng-l1");
        View sheet = sheet(map, "Coffee Corner", 7);
        assertEquals("Coffee Corner", ((TextView) sheet.findViewById(R.id.fps_title)).getText().toString());
        // a "full_page" image is shown in its frame, not full width
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.fps_image_container).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.fps_image_fullscreen_container).getVisibility());
        WebView description = sheet.findViewById(R.id.fps_description);
        assertTrue(shadowOf(description).getLastLoadData().data.contains("<li>Mon-Fri 7:30-18:00</li>"));
        // Later taps use these indexes: row 3 is the news page link and row 4 the unnamed
        // placemark link.
        List<String> expected = Arrays.asList("Send email|coffee@example.edu", "Call|+1 979 555 0142",
                "Visit website|https://www.example.edu/dining/coffee-corner", "Campus News|", "|",
                "Menu|https://www.example.edu/dining/menu", "Coffee Tasting|Wed, Oct 2, 2030+");
        assertEquals(expected, rows(sheet));
        // rows bound again (as when the events arrive) keep only their own details
        list(sheet).getAdapter().notifyDataSetChanged();
        assertEquals(expected, rows(sheet));
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(activity.findViewById(R.id.main_bottom_sheet));
        // A map click deselects the marker: the callout goes away and the bottom sheet ends up
        // hidden.
        map.onMapClick();
        ServerHarness.waitFor(() -> MapHarness.callout(activity) == null);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());
        // another marker's sheet replaces the shown one
        sheet(map, "Coffee Corner", 7);
        // A click on another marker while a sheet is open switches the sheet's title, and a second
        // of looper time later the bottom sheet is still not hidden.
        map.onMarkerClick(MapHarness.marker(map, "Lecture Hall 101"));
        ServerHarness.waitFor(() -> MapHarness.callout(activity) != null && ((TextView) MapHarness.callout(activity)
                .getView().findViewById(R.id.fps_title)).getText().toString().equals("Lecture Hall 101"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());
        // a link row posts its link
        tapRow(sheet(map, "Coffee Corner", 7), 3);
        assertEquals(Link.Kind.PAGE, posted.get(0).getKind());
        assertEquals("news", posted.get(0).getId());
    }

    @Test
    public void placemarkLinkRowOpensItsSheetWithUpcomingEventsAndCall() {
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        MapView map = MapHarness.loadedMap(activity, "eng-l1");
        // Coffee Corner's unnamed "placemark/lecture-hall" link
        tapRow(sheet(map, "Coffee Corner", 7), 4);
        // Waits for exactly four rows on the new sheet, so no rows left from the previous sheet
        // are counted.
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment
                && ((TextView) MapHarness.callout(activity).getView().findViewById(R.id.fps_title)).getText()
                .toString().equals("Lecture Hall 101")
                && rows(MapHarness.callout(activity).getView()).size() == 4);
        View sheet = MapHarness.callout(activity).getView();
        // the 2020 orientation is over
        assertEquals(Arrays.asList("Send email|rooms@example.edu", "Call|+1 979 555 0100", "Campus Tour|",
                "Intro to Robotics Lecture|Sat, Sep 14, 2030+"), rows(sheet));
        // an image in another layout is shown full width
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.fps_image_fullscreen_container).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.fps_image_container).getVisibility());
        // a call is placed once the user allows it
        tapRow(sheet, 1);
        // The request code is not assumed here; it is read back from the shadow when the result is
        // delivered.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Discards whatever was started before the grant, so the intent read next is the one
        // started after the permission result.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+1 979 555 0100", call.getData().toString());
    }

    @Test
    public void unknownPlacemarkEndsLoading() {
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        MapView map = MapHarness.loadedMap(activity, "eng-l1");
        // Matches are gathered first and removed after the loop, so the list is not changed while
        // it is being iterated.
        for (JSONObject placemark : MapHarness.serverData("placemarks")) {
            if (placemark.optString("id").equals("restrooms-l1")) {
                removed.add(placemark);
            }
        }
        MapHarness.serverData("placemarks").removeAll(removed);
        map.onMarkerClick(MapHarness.marker(map, "Restrooms"));
        // No rows will arrive for this placemark, so the loader turning GONE is the sign that
        // loading has ended.
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment
                && MapHarness.callout(activity).getView().findViewById(R.id.fps_loader).getVisibility() == View.GONE);
        View sheet = MapHarness.callout(activity).getView();
        // The title is still shown, with no rows below it.
        assertEquals("Restrooms", ((TextView) sheet.findViewById(R.id.fps_title)).getText().toString());
        assertTrue(rows(sheet).isEmpty());
    }
}
