package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valrorio.appviewer.MainHarness;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private ActivityController<MainActivity> main;
    private final List<JSONObject> added = new ArrayList<>();

    @After
    public void tearDown() {
        MainHarness.close(main);
        MainHarness.serverData("placemarks").removeAll(added);
    }

    @Test
    public void defaultMapShowsPlacemarksAndWalksBack() throws Exception {
        JSONObject hidden = new JSONObject("{\"id\":\"janitor\",\"app_id\":\"campus\",\"map_id\":\"eng-l1\","
                + "\"name\":\"Janitor Closet\",\"type\":\"utility\",\"x\":50,\"y\":50,\"hide_on_map\":true}");
        added.add(hidden);
        MainHarness.serverData("placemarks").add(hidden);
        main = MainHarness.open("campus");
        MainActivity activity = main.get();
        assertTrue(MainHarness.screen(activity) instanceof MapFragment);
        MapView map = MainHarness.loadedMap(activity, "eng-l1");
        List<String> names = new ArrayList<>();
        for (Marker m : map.getAllMarkers()) {
            if (map.getAssociatedPlacemark(m) != null) {
                names.add(m.getCalloutTitle());
            }
        }
        System.out.println(names);
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        assertNull(MainHarness.marker(map, "Janitor Closet"));
        // Elevator A leads to level 2
        map.onMarkerClick(MainHarness.marker(map, "Elevator A"));
        MainHarness.loadedMap(activity, "eng-l2");
        assertEquals("Level 2", activity.getSupportActionBar().getSubtitle());
        assertNotNull(MainHarness.marker(map, "Dean's Office"));
        activity.onBackPressed();
        MainHarness.loadedMap(activity, "eng-l1");
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
    }
}
