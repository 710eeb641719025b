/*
 * Robolectric tests of the map screen: which placemarks it draws on each level, back navigation,
 * links that select a placemark, routes and their survival across recreation, a directions error,
 * and markers that follow polled friend and tag positions. setUp snapshots the placemark and tag
 * lists the test server serves, and tearDown writes them back, because tests edit them in place.
 * Location sharing is set up with this file's own http(), which acts as other devices would. When
 * a friend key was made, tearDown stops posting, clears the sharing user, and deletes the friend's
 * location and the friendship before the lists are restored.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MapHarness;
import com.valrorio.appviewer.ServerHarness;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.User;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import edu.tamu.engineering.enginearme.R;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    private ActivityController<MainActivity> main;
    /**
     * These are copies of the server lists, taken before each test.
     */
    private List<JSONObject> placemarks, tags;
    /**
     * These are sharing keys set only by bobSharesAt; whether the friend's key is set decides if
     * tearDown cleans up sharing.
     */
    private String aliceKey, bobKey;

    @Before
    public void setUp() {
        placemarks = new ArrayList<>(MapHarness.serverData("placemarks"));
        tags = new ArrayList<>(MapHarness.serverData("tags"));
    }

    @After
    public void tearDown() throws Exception {
        MapHarness.close(main);
        if (bobKey != null) {
            // Posting is stopped and the current user cleared before the server records are
            // deleted.
            LocationSharing.shared().stopPostingLocationUpdates(RuntimeEnvironment.getApplication());
            LocationSharing.shared().setCurrentUser(null);
            // The friend deletes his own location with his key, and the friendship is deleted with
            // the signed-in account's key as bearer.
            http("DELETE", "ls/location", null, bobKey);
            http("DELETE", "ls/friends/" + bobKey, null, aliceKey);
        }
        MapHarness.serverData("placemarks").clear();
        MapHarness.serverData("placemarks").addAll(placemarks);
        MapHarness.serverData("tags").clear();
        MapHarness.serverData("tags").addAll(tags);
    }

    /** The server's entry with the value, in its list ("placemarks", "tags"). */
    private static JSONObject onServer(String list, String key, String value) {
        // This returns the list's own entry, so remove and indexOf on the same list find it. When
        // nothing matches, it throws with the value as the message.
        for (JSONObject entry : MapHarness.serverData(list)) {
            if (entry.optString(key).equals(value)) {
                return entry;
            }
        }
        throw new IllegalArgumentException(value);
    }

    /** A placemark hidden on the map, on level 2. */
    private void addHiddenPlacemark() throws Exception {
        // hide_on_map keeps this placemark off the level-2 map, although a link to it still shows
        // it. Both tests that use it add it before the map opens.
        JSONObject hidden = new JSONObject("{\"id\":\"janitor\",\"app_id\":\"campus\",\"map_id\":\"eng-l2\","
                + "\"name\":\"Janitor Closet\",\"type\":\"utility\",\"x\":50,\"y\":50,\"hide_on_map\":true}");
        MapHarness.serverData("placemarks").add(hidden);
    }

    private MapView openCampus() {
        main = MapHarness.open("campus");
        // This waits until the default level-1 map has loaded and returns its view.
        return MapHarness.loadedMap(main.get(), "eng-l1");
    }

    private static List<String> placemarkNames(MapView map) {
        List<String> names = new ArrayList<>();
        for (Marker m : map.getAllMarkers()) {
            // Markers with no placemark, such as friends and tags, are not counted.
            if (map.getAssociatedPlacemark(m) != null) {
                names.add(m.getCalloutTitle());
            }
        }
        return names;
    }

    /** Calls the server as another device would; the answer's JSON ({} for none). */
    private static JSONObject http(String method, String path, String body, String bearer) throws Exception {
        // The argument order is body then bearer, the reverse of AccountHarness.http. The base URL
        // is taken from ServerHarness.start() on every call.
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerHarness.start().getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above are read from the error stream rather than letting getInputStream
        // throw, so a failed call still returns its body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // A null error stream and an empty body both end up as an empty JSON object.
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
    }

    /** The location-sharing user of an account. */
    private static JSONObject sharingUser(String email, String password) throws Exception {
        // This logs in to get a token, then posts to ls/users with it; the answer carries the key
        // that is used as bearer from then on.
        String token = http("POST", "login", new JSONObject().put("email", email).put("password", password).toString(), null)
                .getString("access_token");
        return http("POST", "ls/users", "{}", token);
    }

    /** Bob, Alice's friend, shares his location; Alice is signed in to sharing on this device. */
    private void bobSharesAt(float x, float y) throws Exception {
        JSONObject alice = sharingUser("alice.johnson@example.edu", "wonderland42");
        aliceKey = alice.getString("key");
        bobKey = sharingUser("bob.smith@example.edu", "builder7").getString("key");
        // The signed-in account invites for the campus app and the friend accepts, so they are
        // friends on the server before any polling starts.
        String invite = http("POST", "ls/invites", "{\"app_id\":\"campus\"}", aliceKey).getString("key");
        http("POST", "ls/invites/" + invite + "/accept", "{}", bobKey);
        bobMoves(x, y);
        // The app is told its sharing user only after the friend's first location exists.
        LocationSharing.shared().setCurrentUser(User.fromJSON(alice));
        LocationSharing.shared().startPostingLocationUpdates(RuntimeEnvironment.getApplication());
    }

    private void bobMoves(float x, float y) throws Exception {
        // The location is always on the level-1 map of the campus app, posted with the friend's
        // key as bearer.
        http("POST", "ls/location", new JSONObject().put("app_id", "campus").put("map_id", "eng-l1")
                .put("x", x).put("y", y).toString(), bobKey);
    }

    private MapFragment mapScreen() {
        // This casts the current screen, so any other kind of screen throws ClassCastException.
        return (MapFragment) MapHarness.screen(main.get());
    }

    @Test
    public void defaultMapShowsPlacemarksAndBackWalksHistory() throws Exception {
        addHiddenPlacemark();
        MapView map = openCampus();
        MainActivity activity = main.get();
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        // Level 1 has five placemark markers in the test server's data.
        assertEquals(5, placemarkNames(map).size());
        assertTrue(placemarkNames(map).contains("Coffee Corner"));
        // Elevator A leads to level 2, where the hidden placemark is left out
        map.onMarkerClick(MapHarness.marker(map, "Elevator A"));
        // The elevator tap loads level 2 into the same MapView, so map now reports level-2
        // placemarks.
        MapHarness.loadedMap(activity, "eng-l2");
        assertEquals("Level 2", activity.getSupportActionBar().getSubtitle());
        assertEquals(3, placemarkNames(map).size());
        assertNull(MapHarness.marker(map, "Janitor Closet"));
        // Back goes to the previous map in the history, level 1, and the map screen stays shown.
        activity.onBackPressed();
        MapHarness.loadedMap(activity, "eng-l1");
        assertEquals("Level 1", activity.getSupportActionBar().getSubtitle());
        assertTrue(MapHarness.screen(activity) instanceof MapFragment);
    }

    @Test
    public void placemarkLinkShowsItsMapWithItSelected() throws Exception {
        addHiddenPlacemark();
        openCampus();
        MainActivity activity = main.get();
        // as a search hit gives it: with its map
        LinkEvent.create(Link.fromJson(new JSONObject(
                "{\"kind\":\"placemark\",\"id\":\"janitor\",\"map_id\":\"eng-l2\",\"title\":\"Janitor Closet\"}"))).post();
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment);
        MapView map = activity.findViewById(R.id.fm_mapview);
        assertEquals("eng-l2", map.getMapKey().getId());
        // shown although hidden on the map
        assertNotNull(MapHarness.marker(map, "Janitor Closet"));
        // The sheet's title repeats the placemark's name.
        assertEquals("Janitor Closet", ((TextView) MapHarness.callout(activity).getView()
                .findViewById(R.id.fps_title)).getText().toString());
    }

    @Test
    public void directionsFromSheetShowRouteUntilClosed() {
        // The device is on level 2 at (300, 150) and the hall is on level 1, so the route has two
        // steps: level 2 first, then level 1.
        MapHarness.deviceAt("eng-l2", 300, 150);
        MapView map = openCampus();
        MainActivity activity = main.get();
        map.onMarkerClick(MapHarness.marker(map, "Lecture Hall 101"));
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment);
        MapHarness.callout(activity).getView().findViewById(R.id.fps_directions_button).performClick();
        ServerHarness.waitFor(() -> MapHarness.screen(activity) instanceof MapFragment
                && ((MapView) activity.findViewById(R.id.fm_mapview)).getRoute() != null);
        MapView routeMap = activity.findViewById(R.id.fm_mapview);
        List<RouteStep> steps = routeMap.getRoute().getSteps();
        assertEquals(2, steps.size());
        assertEquals("eng-l2", steps.get(0).getMapKey().getId());
        assertEquals("eng-l1", steps.get(1).getMapKey().getId());
        // The route moves to its second step before recreation, so the kept index can be checked
        // afterwards.
        routeMap.setRouteStepIndex(1);
        // the route is kept, at its step, when the screen is made again
        main.recreate();
        MainActivity recreated = main.get();
        // The view is looked up again in the recreated activity, because the old reference belongs
        // to the activity that was replaced.
        routeMap = recreated.findViewById(R.id.fm_mapview);
        assertEquals(steps.size(), routeMap.getRoute().getSteps().size());
        assertEquals(1, routeMap.getRouteStepIndex());
        // Closing directions clears the route from the new view.
        mapScreen().onDirectionsClosed();
        assertNull(routeMap.getRoute());
    }

    @Test
    public void directionsToMapPointAndErrorReported() {
        // The device is on level 1 at (600, 780).
        MapHarness.deviceAt("eng-l1", 600, 780);
        MapView map = openCampus();
        MainActivity activity = main.get();
        // the marker's own directions button routes to its point
        mapScreen().onDirectionsClick(MapHarness.marker(map, "Coffee Corner"));
        ServerHarness.waitFor(() -> map.getRoute() != null);
        // This is the distance to Coffee Corner, at (240, 520) as the expected value assumes:
        // hypot(360, 260), about 444.1.
        assertEquals(Math.hypot(600 - 240, 780 - 520), map.getRoute().getSteps().get(0).getDistance(), 0.1);
        // The route is closed so the error case starts with no route.
        mapScreen().onDirectionsClosed();
        // The marker is fetched while the placemark still exists, and the map that loaded earlier
        // keeps it after the server entry is removed.
        Marker hall = MapHarness.marker(map, "Lecture Hall 101");
        // the placemark is gone from the server since the map loaded
        MapHarness.serverData("placemarks").remove(onServer("placemarks", "id", "lecture-hall"));
        map.onMarkerClick(hall);
        ServerHarness.waitFor(() -> MapHarness.callout(activity) instanceof PlacemarkSheetFragment);
        MapHarness.callout(activity).getView().findViewById(R.id.fps_directions_button).performClick();
        ServerHarness.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The failed lookup is reported by a toast and leaves no route behind.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(((MapView) activity.findViewById(R.id.fm_mapview)).getRoute());
    }

    @Test
    public void friendsArePolledWhileTheMapIsShown() throws Exception {
        // The friendship, his location at (300, 400) on level 1 and this device's posting all
        // exist before the map opens.
        bobSharesAt(300, 400);
        MapHarness.deviceAt("eng-l1", 600, 780);
        MapView home = openCampus();
        MainActivity activity = main.get();
        // the friends screen opens him on his map
        LinkEvent.create(Link.forMapKey(bobKey, EditorKey.forMap("eng-l1", "campus"))).post();
        // A new MapView replaces the home one, and the wait also needs his marker, which appears
        // only after a poll.
        ServerHarness.waitFor(() -> activity.findViewById(R.id.fm_mapview) != home
                && MapHarness.marker(activity.findViewById(R.id.fm_mapview), "Bob Smith") != null);
        MapView map = activity.findViewById(R.id.fm_mapview);
        Marker bob = MapHarness.marker(map, "Bob Smith");
        assertEquals(300f, bob.getPosition()[0], 0.1f);
        // selected on the first poll that has him
        ViewGroup sheet = activity.findViewById(R.id.main_bottom_sheet);
        // The bottom sheet's first child holds his name.
        assertEquals("Bob Smith", ((TextView) sheet.getChildAt(0)).getText().toString());
        // no photo: his initials
        bob.getBitmap();
        ServerHarness.waitFor(() -> bob.getBitmap() != null);
        // directions lead to where he is
        mapScreen().onDirectionsClick(bob);
        ServerHarness.waitFor(() -> map.getRoute() != null);
        // This is the distance from the device at (600, 780) to him at (300, 400): hypot(300,
        // 380), about 484.1.
        assertEquals(Math.hypot(600 - 300, 780 - 400), map.getRoute().getSteps().get(0).getDistance(), 0.1);
        bobMoves(320, 420);
        // The same marker object moves on the next poll.
        ServerHarness.waitFor(() -> bob.getPosition()[0] == 320f);
        // While paused he moves again. The main looper is then run for six seconds of wall time in
        // 50 ms slices, and the marker must still be at 320, so polling stopped with the pause.
        main.pause();
        bobMoves(340, 440);
        long until = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(320f, bob.getPosition()[0], 0.1f);
    }

    @Test
    public void tagMarkersFollowTheTagStream() throws Exception {
        MapView map = openCampus();
        MainActivity activity = main.get();
        // Both level-1 tags appear only once a tag poll has answered.
        ServerHarness.waitFor(() -> MapHarness.marker(map, "Cart 1") != null && MapHarness.marker(map, "Wheelchair 1") != null);
        // the venue's control tag is left out
        assertNull(MapHarness.marker(map, "Control"));
        Marker cart = MapHarness.marker(map, "Cart 1");
        // the cart moves, the wheelchair is gone: the next poll tells
        List<JSONObject> serverTags = MapHarness.serverData("tags");
        // The copy is made through toString, so the entry the list still holds is not changed
        // before it is swapped out.
        JSONObject moved = new JSONObject(onServer("tags", "name", "Cart 1").toString()).put("x", 900);
        // The copy takes the original's index, and the wheelchair tag is removed outright.
        serverTags.set(serverTags.indexOf(onServer("tags", "name", "Cart 1")), moved);
        serverTags.remove(onServer("tags", "name", "Wheelchair 1"));
        // Advancing the main looper's clock by five seconds lets the next tag poll run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ServerHarness.waitFor(() -> MapHarness.marker(map, "Wheelchair 1") == null);
        // The existing cart marker is moved rather than replaced, and clicking it shows its name
        // in the callout.
        assertEquals(900f, cart.getPosition()[0], 0.1f);
        map.onMarkerClick(cart);
        assertEquals("Cart 1", MapHarness.calloutText(activity).getText().toString());

        // level 2 shows its own tags
        map.onMarkerClick(MapHarness.marker(map, "Elevator A"));
        MapHarness.loadedMap(activity, "eng-l2");
        // Level 2 loads into the same view and gets its own tag.
        ServerHarness.waitFor(() -> MapHarness.marker(map, "Projector") != null);
        // its callout opens the tag: the map follows it to its level, where it is selected
        map.onMarkerClick(MapHarness.marker(map, "Projector"));
        // Clicking the callout opens the tag, which builds a new map screen with a new MapView.
        MapHarness.calloutText(activity).performClick();
        ServerHarness.waitFor(() -> MapHarness.screen(activity) != null && MapHarness.screen(activity).getView() != null
                && MapHarness.screen(activity).getView().findViewById(R.id.fm_mapview) != map);
        MapView tracking = activity.findViewById(R.id.fm_mapview);
        // The tracking map is on the tag's level, and the tag is selected in the callout.
        ServerHarness.waitFor(() -> tracking.getMapKey().getId().equals("eng-l2") && MapHarness.marker(tracking, "Projector") != null);
        assertEquals("Projector", MapHarness.calloutText(activity).getText().toString());
    }
}
