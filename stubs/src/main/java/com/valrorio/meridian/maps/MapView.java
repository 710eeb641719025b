// Stand-in for the maker's map SDK (OpenGL map renderer): a plain view that draws nothing of a map.
// It holds the app and map keys, options, markers, route and listeners, loads the map and its placemarks
// from the API, makes their markers and reports loading, marker selection and directions to its listeners.
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.editor.PlacemarkListRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends View {

    public interface MapEventListener {
        void onMapLoadStart();
        void onMapLoadFinish();
        void onMapLoadFail(Throwable throwable);
        void onPlacemarksLoadFinish();
        void onMapRenderFinish();
        void onMapTransformChange(Matrix transform);
        void onLocationUpdated(MeridianLocation location);
        void onOrientationUpdated(MeridianOrientation orientation);
        boolean onLocationButtonClick();
    }

    /**
     * Returning true means the listener handled the event.
     */
    public interface MarkerEventListener {
        Marker markerForPlacemark(Placemark placemark);
        Marker markerForSelectedMarker(Marker marker);
        boolean onMarkerSelect(Marker marker);
        boolean onMarkerDeselect(Marker marker);
        boolean onCalloutClick(Marker marker);
    }

    public interface DirectionsEventListener {
        boolean onDirectionsClick(Marker marker);
        boolean onDirectionsClosed();
        boolean onDirectionsError(Throwable error);
        void onDirectionsReroute();
        boolean onDirectionsStart();
        boolean onRouteStepIndexChange(int newRouteStepIndex);
        void onUseAccessiblePathsChange();
    }

    /**
     * Thrown while inflating where the device has no usable OpenGL; this stand-in never throws it.
     */
    public static class OpenGLNotSupportedException extends RuntimeException {
        public OpenGLNotSupportedException(String message) {
            super(message);
        }
    }

    /**
     * The level picker: expands on request and shows how many friends are on each map.
     */
    public static class LevelPickerControl {
        private boolean expanded;
        private Map<EditorKey, List<Friend>> friendsByMap;

        public void showFriends(Map<EditorKey, List<Friend>> friendsByMap) {
            this.friendsByMap = friendsByMap;
        }
    }

    private EditorKey appKey, mapKey;
    private MapInfo mapInfo;
    private MapOptions options = MapOptions.getDefaultOptions();
    private JSONObject viewOptions;
    private MapEventListener mapEventListener;
    private MarkerEventListener markerEventListener;
    private DirectionsEventListener directionsEventListener;
    private final List<Marker> markers = new ArrayList<>();
    private final Map<Marker, Placemark> placemarks = new HashMap<>();
    private Marker selectedMarker, selectedCopy;
    private Route route;
    private int routeStepIndex;
    private String bannerMessage;
    private final LevelPickerControl levelPickerControl = new LevelPickerControl();
    private MeridianRequest<?> mapRequest, placemarksRequest;
    private final Runnable hideBanner = new Runnable() {
        @Override
        public void run() {
            bannerMessage = null;
        }
    };

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The user's choice of accessible paths, kept by the SDK in its preferences.
     */
    public static boolean isAccessible(Context context) {
        return context.getSharedPreferences("meridian.maps", Context.MODE_PRIVATE)
                .getBoolean("accessible_paths", false);
    }

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    public void setMarkerEventListener(MarkerEventListener listener) {
        markerEventListener = listener;
    }

    public void setDirectionsEventListener(DirectionsEventListener listener) {
        directionsEventListener = listener;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public void setOptions(MapOptions options, JSONObject viewOptions) {
        this.options = options;
        this.viewOptions = viewOptions;
    }

    public MapOptions getOptions() {
        return options;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public MapInfo getMapInfo() {
        return mapInfo;
    }

    /**
     * Loads the map, then its placemarks, reporting each stage to the map event listener. The
     * markers and selection of the previous map are dropped; a null key shows no map.
     */
    public void setMapKey(EditorKey mapKey) {
        cancelLoads();
        this.mapKey = mapKey;
        mapInfo = null;
        markers.clear();
        placemarks.clear();
        selectedMarker = null;
        selectedCopy = null;
        if (mapKey == null) {
            return;
        }
        if (mapEventListener != null) {
            mapEventListener.onMapLoadStart();
        }
        final String appId = mapKey.getParent() != null ? mapKey.getParent().getId() : appKey.getId();
        mapRequest = new MapInfoRequest(getContext(), appId, mapKey.getId(),
                new MeridianRequest.Listener<MapInfo>() {
                    @Override
                    public void onResponse(MapInfo response) {
                        mapInfo = response;
                        if (mapEventListener != null) {
                            mapEventListener.onMapLoadFinish();
                        }
                        loadPlacemarks(appId);
                    }
                }, new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        if (mapEventListener != null) {
                            mapEventListener.onMapLoadFail(error);
                        }
                    }
                });
        mapRequest.sendRequest();
    }

    private void loadPlacemarks(String appId) {
        final List<Placemark> loaded = new ArrayList<>();
        placemarksRequest = new PlacemarkListRequest(getContext(), appId, "map=" + Uri.encode(mapKey.getId()),
                new MeridianRequest.PageListener<List<Placemark>>() {
                    @Override
                    public void onResponse(List<Placemark> page) {
                        loaded.addAll(page);
                    }

                    @Override
                    public void onComplete() {
                        for (Placemark placemark : loaded) {
                            addPlacemarkMarker(placemark);
                        }
                        if (mapEventListener != null) {
                            mapEventListener.onPlacemarksLoadFinish();
                            mapEventListener.onMapRenderFinish();
                        }
                    }
                }, new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        if (mapEventListener != null) {
                            mapEventListener.onMapLoadFail(error);
                        }
                    }
                });
        placemarksRequest.sendRequest();
    }

    /**
     * The listener may supply the marker (and may show a placemark hidden on the map that way);
     * otherwise a visible placemark gets the default marker.
     */
    private void addPlacemarkMarker(Placemark placemark) {
        Marker marker = markerEventListener != null ? markerEventListener.markerForPlacemark(placemark) : null;
        if (marker == null) {
            if (placemark.isHideOnMap()) {
                return;
            }
            marker = new FlatPlacemarkMarker.Builder(getContext()).setPlacemark(placemark).build();
        }
        markers.add(marker);
        placemarks.put(marker, placemark);
    }

    private void cancelLoads() {
        if (mapRequest != null) {
            mapRequest.cancel();
            mapRequest = null;
        }
        if (placemarksRequest != null) {
            placemarksRequest.cancel();
            placemarksRequest = null;
        }
    }

    public List<Marker> getAllMarkers() {
        return new ArrayList<>(markers);
    }

    public Placemark getAssociatedPlacemark(Marker marker) {
        return placemarks.get(marker);
    }

    /**
     * This stand-in shows no current-location marker.
     */
    public boolean isCurrentLocationMarker(Marker marker) {
        return false;
    }

    public void commitTransaction(Transaction transaction) {
        for (Marker marker : transaction.getMarkers()) {
            if (transaction.getType() == Transaction.Type.REMOVE) {
                markers.remove(marker);
                placemarks.remove(marker);
            } else if (!markers.contains(marker)) {
                markers.add(marker);
            }
        }
    }

    /**
     * Selects the marker as a tap would: the previous one is deselected first. Unless the
     * listener handles the selection, it may supply a marker drawn in place of the selected one.
     */
    public void onMarkerClick(Marker marker) {
        if (marker == null || marker == selectedMarker || !marker.canBeSelected()) {
            return;
        }
        onMapClick();
        selectedMarker = marker;
        if (markerEventListener != null && !markerEventListener.onMarkerSelect(marker)
                && selectedMarker == marker) {
            selectedCopy = markerEventListener.markerForSelectedMarker(marker);
            if (selectedCopy != null) {
                markers.add(selectedCopy);
            }
        }
    }

    /**
     * A tap on the map away from markers: deselects the selected marker.
     */
    public void onMapClick() {
        if (selectedMarker == null) {
            return;
        }
        Marker marker = selectedMarker;
        selectedMarker = null;
        if (selectedCopy != null) {
            markers.remove(selectedCopy);
            selectedCopy = null;
        }
        if (markerEventListener != null) {
            markerEventListener.onMarkerDeselect(marker);
        }
    }

    public void onDirectionsRequestStart() {
        if (directionsEventListener != null) {
            directionsEventListener.onDirectionsStart();
        }
    }

    /**
     * Shows the first route from its first step.
     */
    public void onDirectionsRequestComplete(DirectionsResponse response) {
        if (!response.getRoutes().isEmpty()) {
            setRoute(response.getRoutes().get(0), 0);
        }
    }

    /**
     * Unless the listener handles it, the error is told to the user.
     */
    public void onDirectionsRequestError(Throwable error) {
        if (directionsEventListener == null || !directionsEventListener.onDirectionsError(error)) {
            Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends the wait for a route; a route already shown stays.
     */
    public void onDirectionsRequestCanceled() {
    }

    public void setRoute(Route route, int stepIndex) {
        this.route = route;
        routeStepIndex = route == null ? 0 : stepIndex;
    }

    /**
     * The user steps through the shown route; unless the listener takes the change over, the
     * route is shown from that step.
     */
    public void setRouteStepIndex(int stepIndex) {
        if (directionsEventListener == null || !directionsEventListener.onRouteStepIndexChange(stepIndex)) {
            routeStepIndex = stepIndex;
        }
    }

    public Route getRoute() {
        return route;
    }

    public int getRouteStepIndex() {
        return routeStepIndex;
    }

    public void showBannerMessage(String message) {
        removeCallbacks(hideBanner);
        bannerMessage = message;
    }

    /**
     * Hides the banner; a given message is shown briefly before it goes.
     */
    public void hideBannerMessage(String message) {
        removeCallbacks(hideBanner);
        if (message == null) {
            bannerMessage = null;
        } else {
            bannerMessage = message;
            postDelayed(hideBanner, 2000);
        }
    }

    public void expandPicker() {
        levelPickerControl.expanded = true;
    }

    public LevelPickerControl getLevelPickerControl() {
        return levelPickerControl;
    }

    /**
     * Nothing is panned or zoomed here, so screen and map coordinates are the same.
     */
    public Matrix getCurrentScreenToMapTransform() {
        return new Matrix();
    }

    public void scrollToRect(RectF rect, boolean animated) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        cancelLoads();
        removeCallbacks(hideBanner);
    }

    private static class MapInfoRequest extends MeridianJSONRequest<MapInfo> {
        MapInfoRequest(Context context, String appId, String mapId, Listener<MapInfo> listener,
                       ErrorListener errorListener) {
            super(context, "apps/" + Uri.encode(appId) + "/maps/" + Uri.encode(mapId), listener, errorListener);
        }

        @Override
        protected MapInfo parseJSON(JSONObject json) throws JSONException {
            return MapInfo.fromJSONObject(json);
        }
    }
}
