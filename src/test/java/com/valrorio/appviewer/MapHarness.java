/*
 * Test helpers that open MainActivity the way the app does, fake a positioned device and find what
 * the map screen shows. open() starts the server replacement, posts an AppOpener event, waits
 * until the app starts an activity and builds MainActivity from that intent. close() tears the
 * activity down. The find helpers poll through ServerHarness.waitFor, which idles the main looper
 * until asynchronous loading has landed. serverData() reaches the shared stub server's lists by
 * reflection, so a test's edits change what later requests return.
 */
package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import edu.tamu.engineering.enginearme.R;
import stubserver.StubServer;

/** Opens a location as the program does (AppOpener) and shows MainActivity with the intent it starts. */
public final class MapHarness {

    /**
     * The class is never instantiated; it only holds static helpers.
     */
    private MapHarness() {
    }

    public static ActivityController<MainActivity> open(String appId) {
        ServerHarness.start();
        Application app = RuntimeEnvironment.getApplication();
        // Posting the event starts the app's own opening flow, which starts MainActivity
        // asynchronously.
        AppOpener.forApp(EditorKey.forApp(appId)).post();
        // A one-element array lets the lambda store the intent, because a lambda cannot assign a
        // local variable.
        Intent[] main = new Intent[1];
        // getNextStartedActivity() removes the intent from the queue, so it is captured in the
        // same call that tests it; a second get would return the next intent or null.
        ServerHarness.waitFor(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup();
    }

    /** Bluetooth and location on, with a fix on the map (as indoor positioning gives it). */
    public static void deviceAt(String mapId, float x, float y) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Bluetooth is enabled on the adapter's shadow alongside location, since the indoor fix is
        // described as needing both.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        // The map id and the x and y position travel in the fix's extras under the LocationRequest
        // keys, not in latitude and longitude, which are left unset.
        extras.putString(LocationRequest.EXTRA_MAP_ID, mapId);
        extras.putFloat(LocationRequest.EXTRA_MAP_X, x);
        extras.putFloat(LocationRequest.EXTRA_MAP_Y, y);
        fix.setExtras(extras);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is given as the GPS provider's last known location, after the provider is
        // enabled.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Ends the activity so it no longer hears events in later tests. */
    public static void close(ActivityController<MainActivity> controller) {
        // Checking isDestroyed() makes a second close on the same controller do nothing, instead
        // of running destroy again.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * This returns whatever fragment currently fills the main container, or null when there is
     * none.
     */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static Fragment callout(MainActivity activity) {
        // This is the fragment in the bottom sheet, which holds the callout; it is null when
        // nothing is shown there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_bottom_sheet);
    }

    /** The list laid out at full height, so every row is bound. */
    public static RecyclerView laidOut(RecyclerView list) {
        // The width is fixed at 1080 and the height is capped at 4000, so rows below 4000 pixels
        // of content would stay unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        // Layout uses the measured height, so the list is exactly as tall as its bound rows.
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /** The text callout (tag, friend) once the bottom sheet shows it. */
    public static TextView calloutText(MainActivity activity) {
        ViewGroup sheet = activity.findViewById(R.id.main_bottom_sheet);
        // The sheet counts as ready only when its first child is a TextView; other callout views
        // keep the wait going.
        ServerHarness.waitFor(() -> sheet.getChildCount() > 0 && sheet.getChildAt(0) instanceof TextView);
        return (TextView) sheet.getChildAt(0);
    }

    /** The shown map once it has loaded the map and its placemarks' markers. */
    public static MapView loadedMap(MainActivity activity, String mapId) {
        ServerHarness.waitFor(() -> {
            MapView map = activity.findViewById(R.id.fm_mapview);
            // The wait needs all of these: a map view exists, its map info has loaded, and its key
            // matches the requested map. A view still showing another map keeps waiting.
            if (map == null || map.getMapInfo() == null || !map.getMapKey().getId().equals(mapId)) {
                return false;
            }
            for (Marker marker : map.getAllMarkers()) {
                // At least one marker must be linked to a placemark, showing that placemark
                // markers, not just other markers, have been added.
                if (map.getAssociatedPlacemark(marker) != null) {
                    return true;
                }
            }
            return false;
        });
        // The view is looked up again after the wait, because the lambda's local variable is not
        // visible here.
        return activity.findViewById(R.id.fm_mapview);
    }

    /** The marker with the name, null for none. */
    public static Marker marker(MapView map, String name) {
        for (Marker marker : map.getAllMarkers()) {
            // Calling equals on name tolerates markers without a callout title, but name itself
            // must not be null.
            if (name.equals(marker.getCalloutTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** The server's live data list ("placemarks", "tags"...), for a test to change and restore. */
    @SuppressWarnings("unchecked")
    public static List<JSONObject> serverData(String name) {
        try {
            // The field is looked up by the given name, so a name the server class does not
            // declare ends in an IllegalStateException.
            Field field = StubServer.class.getDeclaredField(name);
            field.setAccessible(true);
            // ServerHarness.start() returns the single shared server, so the list returned is the
            // one the running server reads from, not a copy.
            return (List<JSONObject>) field.get(ServerHarness.start());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
