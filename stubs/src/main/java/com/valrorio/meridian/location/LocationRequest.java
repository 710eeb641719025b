// Stand-in for the maker's SDK: a one-shot request for the device's position on the app's maps. The fix comes
// from the framework's LocationManager (the newest last known GPS/network fix, else one single update). A fix
// is on a map when its extras carry the map placement (EXTRA_MAP_ID, EXTRA_MAP_X, EXTRA_MAP_Y), as an indoor
// positioning provider supplies; any other fix gives a null result (position not on the app's maps).
package com.valrorio.meridian.location;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

public class LocationRequest {

    public static final String EXTRA_MAP_ID = "meridian.MapId";
    public static final String EXTRA_MAP_X = "meridian.MapX";
    public static final String EXTRA_MAP_Y = "meridian.MapY";

    /** How long to wait for a single update before giving a null result. */
    private static final long TIMEOUT_MS = 15000;

    public enum ErrorType {
        CANCELED,
        PERMISSION_DENIED,
        NO_PROVIDER
    }

    public interface LocationRequestListener {
        /** The position on one of the app's maps, or null when there is none. */
        void onResult(MeridianLocation location);

        void onError(ErrorType errorType);
    }

    private final EditorKey appKey;
    private final LocationRequestListener listener;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = true;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationRequest(Activity activity, EditorKey appKey, LocationRequestListener listener) {
        this.appKey = appKey;
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationRequest requestCurrentLocation(Activity activity, EditorKey appKey,
                                                         LocationRequestListener listener) {
        LocationRequest request = new LocationRequest(activity, appKey, listener);
        request.start();
        return request;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        if (!running) {
            return;
        }
        stop();
        listener.onError(ErrorType.CANCELED);
    }

    private void start() {
        try {
            Location last = newer(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            if (last != null) {
                final Location fix = last;
                handler.post(() -> finish(fix));
                return;
            }
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : null;
            if (provider == null) {
                fail(ErrorType.NO_PROVIDER);
                return;
            }
            locationManager.requestSingleUpdate(provider, updateListener, Looper.getMainLooper());
            handler.postDelayed(() -> finish(null), TIMEOUT_MS);
        } catch (SecurityException e) {
            fail(ErrorType.PERMISSION_DENIED);
        }
    }

    private static Location newer(Location a, Location b) {
        if (a == null) {
            return b;
        }
        return b == null || a.getTime() >= b.getTime() ? a : b;
    }

    private void fail(final ErrorType errorType) {
        handler.post(() -> {
            if (running) {
                stop();
                listener.onError(errorType);
            }
        });
    }

    private void finish(Location fix) {
        if (!running) {
            return;
        }
        stop();
        listener.onResult(toMeridianLocation(fix));
    }

    private void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(updateListener);
    }

    private MeridianLocation toMeridianLocation(Location fix) {
        Bundle extras = fix == null ? null : fix.getExtras();
        if (extras == null || extras.getString(EXTRA_MAP_ID) == null) {
            return null;
        }
        return new MeridianLocation(EditorKey.forMap(extras.getString(EXTRA_MAP_ID), appKey),
                new PointF(extras.getFloat(EXTRA_MAP_X), extras.getFloat(EXTRA_MAP_Y)));
    }
}
