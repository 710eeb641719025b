package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valrorio.appviewer.MainHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private ActivityController<MainActivity> main;
    private final List<JSONObject> added = new ArrayList<>();
    private final List<JSONObject> removed = new ArrayList<>();

    @After
    public void tearDown() {
        MainHarness.close(main);
        MainHarness.serverData("placemarks").removeAll(added);
        MainHarness.serverData("placemarks").addAll(removed);
    }

    /** A placemark hidden on the map, on level 2. */
    private void addHiddenPlacemark() throws Exception {
        JSONObject hidden = new JSONObject("{\"id\":\"janitor\",\"app_id\":\"campus\",\"map_id\":\"eng-l2\","
                + "\"name\":\"Janitor Closet\",\"type\":\"utility\",\"x\":50,\"y\":50,\"hide_on_map\":true}");
        added.add(hidden);
        MainHarness.serverData("placemarks").add(hidden);
    }

    private MapView openCampus() {
        main = MainHarness.open("campus");
        return MainHarness.loadedMap(main.get(), "eng-l1");
    }

    private static List<String> placemarkNames(MapView map) {
        List<String> names = new ArrayList<>();
        for (Marker m : map.getAllMarkers()) {
            if (map.getAssociatedPlacemark(m) != null) {
                names.add(m.getCalloutTitle());
            }
        }
        return names;
    }

    private MapFragment mapScreen() {
        return (MapFragment) MainHarness.screen(main.get());
    }

    @Test
    public void defaultMapShowsPlacemarksAndBackWalksHistory() throws Exception {
        addHiddenPlacemark();
        MapView map = openCampus();
        MainActivity activity = main.get();
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        assertEquals(5, placemarkNames(map).size());
        assertTrue(placemarkNames(map).contains("Coffee Corner"));
        // Elevator A leads to level 2, where the hidden placemark is left out
        map.onMarkerClick(MainHarness.marker(map, "Elevator A"));
        MainHarness.loadedMap(activity, "eng-l2");
        assertEquals("Level 2", activity.getSupportActionBar().getSubtitle());
        assertEquals(3, placemarkNames(map).size());
        assertNull(MainHarness.marker(map, "Janitor Closet"));
        activity.onBackPressed();
        MainHarness.loadedMap(activity, "eng-l1");
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        assertTrue(MainHarness.screen(activity) instanceof MapFragment);
    }

    @Test
    public void placemarkLinkShowsItsMapWithItSelected() throws Exception {
        addHiddenPlacemark();
        openCampus();
        MainActivity activity = main.get();
        // as a search hit gives it: with its map
        LinkEvent.create(Link.fromJson(new JSONObject(
                "{\"kind\":\"placemark\",\"id\":\"janitor\",\"map_id\":\"eng-l2\",\"title\":\"Janitor Closet\"}"))).post();
        ServerHarness.waitFor(() -> MainHarness.callout(activity) instanceof PlacemarkSheetFragment);
        MapView map = activity.findViewById(R.id.fm_mapview);
        assertEquals("eng-l2", map.getMapKey().getId());
        // shown although hidden on the map
        assertNotNull(MainHarness.marker(map, "Janitor Closet"));
        assertEquals("Janitor Closet", ((TextView) MainHarness.callout(activity).getView()
                .findViewById(R.id.fps_title)).getText().toString());
    }

    @Test
    public void directionsFromSheetShowRouteUntilClosed() {
        MainHarness.deviceAt("eng-l2", 300, 150);
        MapView map = openCampus();
        MainActivity activity = main.get();
        map.onMarkerClick(MainHarness.marker(map, "Lecture Hall 101"));
        ServerHarness.waitFor(() -> MainHarness.callout(activity) instanceof PlacemarkSheetFragment);
        MainHarness.callout(activity).getView().findViewById(R.id.fps_directions_button).performClick();
        ServerHarness.waitFor(() -> MainHarness.screen(activity) instanceof MapFragment
                && ((MapView) activity.findViewById(R.id.fm_mapview)).getRoute() != null);
        MapView routeMap = activity.findViewById(R.id.fm_mapview);
        List<RouteStep> steps = routeMap.getRoute().getSteps();
        assertEquals(2, steps.size());
        assertEquals("eng-l2", steps.get(0).getMapKey().getId());
        assertEquals("eng-l1", steps.get(1).getMapKey().getId());
        routeMap.setRouteStepIndex(1);
        // the route is kept, at its step, when the screen is made again
        main.recreate();
        MainActivity recreated = main.get();
        routeMap = recreated.findViewById(R.id.fm_mapview);
        assertEquals(steps.size(), routeMap.getRoute().getSteps().size());
        assertEquals(1, routeMap.getRouteStepIndex());
        mapScreen().onDirectionsClosed();
        assertNull(routeMap.getRoute());
    }

    @Test
    public void directionsErrorIsReported() {
        MainHarness.deviceAt("eng-l1", 600, 780);
        MapView map = openCampus();
        MainActivity activity = main.get();
        Marker hall = MainHarness.marker(map, "Lecture Hall 101");
        // the placemark is gone from the server since the map loaded
        for (JSONObject p : MainHarness.serverData("placemarks")) {
            if (p.optString("id").equals("lecture-hall")) {
                removed.add(p);
            }
        }
        MainHarness.serverData("placemarks").removeAll(removed);
        map.onMarkerClick(hall);
        ServerHarness.waitFor(() -> MainHarness.callout(activity) instanceof PlacemarkSheetFragment);
        MainHarness.callout(activity).getView().findViewById(R.id.fps_directions_button).performClick();
        ServerHarness.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(((MapView) activity.findViewById(R.id.fm_mapview)).getRoute());
    }
}
