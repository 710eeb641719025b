// Stand-in for the maker's map SDK (directions): computes a route from source to destination by their
// coordinates, looking placemarks up on the API where only their key (or, for the nearest, their type) is
// given. A route is straight stretches: one step on a single map, or a step on each map when the two ends
// are on different maps.
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.editor.PlacemarkListRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Directions {

    public interface DirectionsRequestListener {
        void onDirectionsRequestStart();
        void onDirectionsRequestComplete(DirectionsResponse response);
        void onDirectionsRequestError(Throwable error);
        void onDirectionsRequestCanceled();
    }

    private final EditorKey appKey;
    private final DirectionsSource source;
    private final DirectionsDestination destination;
    private final DirectionsRequestListener listener;
    /**
     * The transport type is only kept here and copied by the builder, and it never changes the
     * route this stub builds. The real SDK's route depends on how one travels.
     */
    private final TransportType transportType;
    private final boolean reroute;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MeridianRequest<?>> requests = new ArrayList<>();
    private boolean running;
    // the ends once placed: map key and point
    private EditorKey fromMap, toMap;
    private PointF from, to;
    // the placemarks a nearest-of-type destination is picked from, once loaded
    private List<Placemark> candidates;

    private Directions(Builder builder) {
        appKey = builder.appKey;
        source = builder.source;
        destination = builder.destination;
        listener = builder.listener;
        transportType = builder.transportType;
        reroute = builder.reroute;
    }

    public DirectionsDestination getDestination() {
        return destination;
    }

    /**
     * Starts the calculation; the listener hears of it on the main thread. A calculation already
     * running is canceled first.
     */
    public void calculate() {
        cancel();
        running = true;
        fromMap = toMap = null;
        from = to = null;
        candidates = null;
        if (listener != null) {
            listener.onDirectionsRequestStart();
        }
        if (source == null) {
            fail(new IllegalArgumentException("No start point for the directions"));
            return;
        }
        if (source.placemarkKey != null) {
            lookUp(source.placemarkKey, true);
        } else {
            fromMap = source.mapKey;
            from = new PointF(source.x, source.y);
        }
        if (destination instanceof DirectionsDestination.PlacemarkKey) {
            lookUp(((DirectionsDestination.PlacemarkKey) destination).getPlacemarkKey(), false);
        } else if (destination instanceof DirectionsDestination.PlacemarkType) {
            lookUpNearest(((DirectionsDestination.PlacemarkType) destination).type);
        } else if (destination != null && destination.mapKey != null) {
            toMap = destination.mapKey;
            to = new PointF(destination.x, destination.y);
        } else {
            fail(new IllegalArgumentException("The destination has no known location"));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishIfPlaced();
            }
        });
    }

    /**
     * Stops a running calculation; the listener hears onDirectionsRequestCanceled and nothing else.
     */
    public void cancel() {
        boolean wasRunning = running;
        stop();
        if (wasRunning && listener != null) {
            listener.onDirectionsRequestCanceled();
        }
    }

    private void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        for (MeridianRequest<?> request : requests) {
            request.cancel();
        }
        requests.clear();
    }

    private void fail(final Throwable error) {
        stop();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDirectionsRequestError(error);
                }
            }
        });
    }

    private void lookUp(EditorKey placemarkKey, final boolean isSource) {
        EditorKey placemarkApp = placemarkKey.getParent() != null ? placemarkKey.getParent().getParent() : null;
        String appId = placemarkApp != null ? placemarkApp.getId() : appKey.getId();
        PlacemarkRequest request = new PlacemarkRequest(appId, placemarkKey.getId(),
                new MeridianRequest.Listener<Placemark>() {
                    @Override
                    public void onResponse(Placemark placemark) {
                        if (placemark.isInvalid()) {
                            fail(new IllegalArgumentException("No location for " + placemark.getName()));
                            return;
                        }
                        PointF point = new PointF(placemark.getX(), placemark.getY());
                        if (isSource) {
                            fromMap = placemark.getKey().getParent();
                            from = point;
                        } else {
                            toMap = placemark.getKey().getParent();
                            to = point;
                        }
                        finishIfPlaced();
                    }
                }, new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        fail(error);
                    }
                });
        requests.add(request);
        request.sendRequest();
    }

    /**
     * The placemarks of the type, of which finishIfPlaced takes the nearest once the start is placed.
     */
    private void lookUpNearest(String type) {
        final List<Placemark> found = new ArrayList<>();
        PlacemarkListRequest request = new PlacemarkListRequest(null, appKey.getId(), "category=" + Uri.encode(type),
                new MeridianRequest.PageListener<List<Placemark>>() {
                    @Override
                    public void onResponse(List<Placemark> page) {
                        found.addAll(page);
                    }

                    @Override
                    public void onComplete() {
                        candidates = found;
                        finishIfPlaced();
                    }
                }, new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        fail(error);
                    }
                });
        requests.add(request);
        request.sendRequest();
    }

    /**
     * The nearest candidate on the start's map, else the first one on another map.
     */
    private void placeNearest() {
        Placemark nearest = null;
        for (Placemark placemark : candidates) {
            boolean onStartMap = placemark.getKey().getParent().equals(fromMap);
            if (!placemark.isInvalid() && (nearest == null || onStartMap
                    && (!nearest.getKey().getParent().equals(fromMap) || distance(placemark) < distance(nearest)))) {
                nearest = placemark;
            }
        }
        if (nearest == null) {
            fail(new IllegalArgumentException("Nothing of this type to route to"));
            return;
        }
        toMap = nearest.getKey().getParent();
        to = new PointF(nearest.getX(), nearest.getY());
    }

    private float distance(Placemark placemark) {
        return (float) Math.hypot(placemark.getX() - from.x, placemark.getY() - from.y);
    }

    private void finishIfPlaced() {
        if (running && to == null && candidates != null && from != null) {
            placeNearest();
        }
        if (!running || from == null || to == null) {
            return;
        }
        stop();
        // Unlike the real SDK, which gets its route along walkable paths from the server, this
        // stub makes no request for the route itself. It joins the two placed ends with straight
        // steps.
        List<RouteStep> steps = new ArrayList<>();
        if (fromMap.equals(toMap)) {
            steps.add(new RouteStep(fromMap, from.x, from.y, to.x, to.y));
        } else {
            // the change of map is taken halfway
            float midX = (from.x + to.x) / 2f, midY = (from.y + to.y) / 2f;
            steps.add(new RouteStep(fromMap, from.x, from.y, midX, midY));
            steps.add(new RouteStep(toMap, midX, midY, to.x, to.y));
        }
        if (listener != null) {
            listener.onDirectionsRequestComplete(
                    new DirectionsResponse(Collections.singletonList(new Route(steps))));
        }
    }

    public static class Builder {
        private EditorKey appKey;
        private DirectionsSource source;
        private DirectionsDestination destination;
        private DirectionsRequestListener listener;
        private TransportType transportType = TransportType.WALKING;
        private boolean reroute;

        public Builder() {
        }

        public Builder(Directions directions) {
            appKey = directions.appKey;
            source = directions.source;
            destination = directions.destination;
            listener = directions.listener;
            transportType = directions.transportType;
            reroute = directions.reroute;
        }

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setListener(DirectionsRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }

        public Builder setReroute(boolean reroute) {
            this.reroute = reroute;
            return this;
        }

        public Directions build() {
            return new Directions(this);
        }
    }

    private static class PlacemarkRequest extends MeridianJSONRequest<Placemark> {
        private final String appId;

        PlacemarkRequest(String appId, String placemarkId, Listener<Placemark> listener,
                         ErrorListener errorListener) {
            super(null, "apps/" + Uri.encode(appId) + "/placemarks/" + Uri.encode(placemarkId), listener,
                    errorListener);
            this.appId = appId;
        }

        @Override
        protected Placemark parseJSON(JSONObject json) throws JSONException {
            return Placemark.fromJSONObject(json, appId);
        }
    }
}
