/*
 * Robolectric tests of the amenities screen, which is opened from the main menu or from a facility
 * link, against the placemark list the test server serves. A test may change that shared list
 * before it opens the app. setUp copies the list, and tearDown writes the copy back into the same
 * list object, so later tests see the original data. Rows are read through names(), and each
 * change of screen is awaited with ServerHarness.waitFor before anything is asserted.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrorio.appviewer.MapHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class AmenitiesFragmentTest {

    private ActivityController<MainActivity> main;
    private List<JSONObject> placemarks;

    @Before
    public void setUp() {
        // This is a copy, not the list itself, because tests add and remove entries on the list
        // that serverData returns, and those edits would otherwise change the snapshot too.
        placemarks = new ArrayList<>(MapHarness.serverData("placemarks"));
    }

    @After
    public void tearDown() {
        MapHarness.close(main);
        // The list is cleared and refilled, not replaced, because tests reach the data only
        // through serverData, and its list is the one they edited.
        MapHarness.serverData("placemarks").clear();
        MapHarness.serverData("placemarks").addAll(placemarks);
    }

    private static RecyclerView list(MainActivity activity) {
        return MapHarness.laidOut(activity.findViewById(R.id.fa_amenities));
    }

    /**
     * Only the RecyclerView's child views are read, so rows not laid out are left out, which is
     * why the paging test checks the adapter count instead. While the amenities view is absent the
     * result is empty rather than failing, so waitFor can poll before the screen opens.
     */
    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        if (activity.findViewById(R.id.fa_amenities) != null) {
            RecyclerView list = list(activity);
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.fa_amenity_name)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void facilitiesThenTheirPlacemarksThenOneOnTheMap() {
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        MapHarness.loadedMap(activity, "eng-l1");
        shadowOf(activity).clickMenuItem(R.id.main_menu_amenities);
        // These are the facility rows in screen order, and index 1 below is the restroom category.
        List<String> facilities = Arrays.asList("Cafes", "Restrooms", "Elevators", "Entrances", "Classrooms");
        ServerHarness.waitFor(() -> names(activity).equals(facilities));
        assertEquals("Amenities", activity.getSupportActionBar().getTitle().toString());
        list(activity).getChildAt(1).performClick();
        // The list shows one nearest row, then one row for each restroom placemark, two here.
        List<String> restrooms = Arrays.asList("Nearest Restroom", "Restrooms", "Restrooms");
        ServerHarness.waitFor(() -> names(activity).equals(restrooms));
        assertEquals("Restrooms", activity.getSupportActionBar().getTitle().toString());
        // the second one is on level 2
        list(activity).getChildAt(2).performClick();
        // Tapping a placemark row moves the map to that placemark's level, and loadedMap waits
        // until the eng-l2 map has loaded.
        MapView map = MapHarness.loadedMap(activity, "eng-l2");
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment);
        // The marker titled Restrooms on the new map belongs to the level-2 placemark, not the
        // level-1 one.
        assertEquals("restrooms-l2", map.getAssociatedPlacemark(MapHarness.marker(map, "Restrooms")).getKey().getId());
    }

    @Test
    public void categoryWithoutPlacemarksShowsItsTypesIcon() {
        // Entrances are removed before the app opens, so their category has no placemarks at all;
        // tearDown restores the list.
        MapHarness.serverData("placemarks").removeIf(placemark -> placemark.optString("type").equals("entrance"));
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        MapHarness.loadedMap(activity, "eng-l1");
        shadowOf(activity).clickMenuItem(R.id.main_menu_amenities);
        ServerHarness.waitFor(() -> names(activity).contains("Entrances"));
        // Index 3 is Entrances in the facility order that the first test checks.
        list(activity).getChildAt(3).performClick();
        // With no placemarks only the nearest row remains, and its icon text comes from the
        // category's type.
        ServerHarness.waitFor(() -> names(activity).equals(Arrays.asList("Nearest Entrances")));
        assertEquals(activity.getString(R.string.facility_icon_entrance),
                ((TextView) list(activity).getChildAt(0).findViewById(R.id.fa_facility_icon)).getText().toString());
    }

    @Test
    public void categoryLoadsEveryPageAndNearestRowRoutesToTheNearest() throws Exception {
        // 22 restrooms: two pages
        for (int i = 0; i < 20; i++) {
            // These are twenty more level-1 restrooms with distinct ids, all at x 1100 with y
            // running from 20 to 39.
            MapHarness.serverData("placemarks").add(new JSONObject().put("id", "annex-" + i).put("app_id", "campus")
                    .put("map_id", "eng-l1").put("name", "Restroom Annex " + i).put("type", "restroom")
                    .put("type_name", "Restroom").put("x", 1100).put("y", 20 + i));
        }
        // The device is placed on level 2 at (100, 100) before the app opens, so the nearest row
        // has a level to prefer.
        MapHarness.deviceAt("eng-l2", 100, 100);
        main = MapHarness.open("campus");
        MainActivity activity = main.get();
        MapHarness.loadedMap(activity, "eng-l1");
        // as the search screen's facility row does
        LinkEvent.create(Link.forFacility(null, Facility.Type.RESTROOM, "Restrooms")).post();
        // The adapter count, not the child count, shows that every page loaded: 23 is the nearest
        // row plus 22 restrooms. names() must be non-empty first, so list() is read only once the
        // screen exists.
        ServerHarness.waitFor(() -> !names(activity).isEmpty() && list(activity).getAdapter().getItemCount() == 23);
        assertEquals("Nearest Restroom", names(activity).get(0));
        list(activity).getChildAt(0).performClick();
        ServerHarness.waitFor(() -> activity.findViewById(R.id.fm_mapview) != null
                && ((MapView) activity.findViewById(R.id.fm_mapview)).getRoute() != null);
        // the one on the user's level
        List<RouteStep> steps = ((MapView) activity.findViewById(R.id.fm_mapview)).getRoute().getSteps();
        // A single step means the route never changes level, even though level 1 holds more
        // restrooms.
        assertEquals(1, steps.size());
        assertEquals("eng-l2", steps.get(0).getMapKey().getId());
        // This is the straight-line length from the device at (100, 100) to the expected restroom
        // at (900, 420): hypot(800, 320), about 861.6, within 0.1.
        assertEquals(Math.hypot(900 - 100, 420 - 100), steps.get(0).getDistance(), 0.1);
    }
}
