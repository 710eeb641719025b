/*
 * Shows an indoor map in a fragment and drives directions, focus on a single placemark, live tag
 * markers and polled friend markers on top of it. Factory methods pack keys, options and an
 * optional pending destination into the argument bundle. onCreate reads them back, and
 * onCreateView builds the MapView and registers this fragment as its map, marker and directions
 * listener. onResume starts any pending directions and a five-second friends poll. Directions go
 * through startDirections, which finds the current location or falls back to a search screen, and
 * then requestDirections, whose callbacks feed the MapView and store the route. Each map load
 * rebuilds a TagStream whose callbacks add, move or remove tag markers. Friend poll results arrive
 * as FriendsEvent and are diffed into friend markers, and the map history, selection fields and
 * reorienting flag are shared across all these paths.
 */
package com.valrorio.appviewer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.BottomSheetStateEvent;
import com.valrorio.appviewer.events.CalloutEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.MapViewEvent;
import com.valrorio.appviewer.events.PickerExpandEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.filter.ListFilter;
import com.valrorio.appviewer.utils.glide.CircleTransform;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.DefaultOrientationDetector;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.location.OrientationDetector;
import com.valrorio.meridian.locationsharing.Friend;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.LocationSharingUtils;
import com.valrorio.meridian.maps.FlatPlacemarkMarker;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.SearchActivity;
import com.valrorio.meridian.tags.TagBeacon;
import com.valrorio.meridian.tags.TagMarker;
import com.valrorio.meridian.tags.TagStream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import edu.tamu.engineering.enginearme.R;

public class MapFragment extends BaseFragment
		implements OrientationDetector.Listener, MapView.DirectionsEventListener,
        MapView.MapEventListener, MapView.MarkerEventListener, TagStream.Listener {
	
	private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("MapFragment").withFeature(WhitelabelLogger.Feature.MAPS);
	/**
	 * Masking with 0xFF keeps the request code between 0 and 255, inside the range a fragment may
	 * pass to startActivityForResult. onActivityResult matches search results against this value.
	 */
	private static final int SEARCH_REQUEST_CODE = "meridian.source_request".hashCode() & 0xFF;

	private Directions directions;
	/**
	 * A non-null placemarkKey means the fragment focuses one placemark. onCreate then derives
	 * mapKey and appKey from it, and tag streams are not started for it.
	 */
	private EditorKey placemarkKey, mapKey, appKey;
	/**
	 * Holds a destination that cannot start yet because the fragment is detached or not resumed.
	 * onResume starts it, and requestDirections and startDirections clear it once a request really
	 * begins.
	 */
	private DirectionsDestination pendingDestination;
	/**
	 * Starting point taken from the FromKey argument. When it is set, onResume skips the location
	 * lookup. startDirections(dest) clears it so a stale source is not reused.
	 */
	private DirectionsSource directionsSource;
	/**
	 * First route of the latest directions response, or a route restored from saved state.
	 * routeStepIndex indexes its steps for orientation checks.
	 */
	private Route route;
	/**
	 * True from startDirections until directions close, fail, or a search result returns. It gates
	 * the reorient banner, picker expansion, live updates of friend and tag destinations, and
	 * auto-centering of a tracked tag.
	 */
	private boolean reorienting;
	/**
	 * tagMac makes the fragment follow a single tag. friendKey names a friend whose marker is
	 * selected once, the first time it appears, and is then cleared.
	 */
	private String tagMac, friendKey;
	/**
	 * Destination object used when routing to a tag. While reorienting, onTagsUpdated moves it to
	 * the tag's latest location.
	 */
	private DirectionsDestination.TagPoint tagPoint;

	// model data
	private MapOptions mapOptions = null;
	private TagStream tagStream;
	/**
	 * Keyed by TagBeacon itself, so lookups depend on TagBeacon equality and hashing. Cleared on
	 * each map load, when a new stream starts.
	 */
	private final HashMap<TagBeacon, TagBeaconMarker> tagMarkers = new HashMap<>();
	/**
	 * The enlarged copy built in markerForSelectedMarker, or the tracked tag's marker after
	 * auto-centering. It is moved alongside the ordinary marker on each update.
	 */
	private TagBeaconMarker selectedTagMarker = null;
	/**
	 * Set in onCreate when a tag is tracked. The first update for that tag clears it, so the
	 * fragment switches to the tag's map at most once.
	 */
	private boolean	waitingForTagMap = false;
	private FriendMarker selectedFriendMarker;

	/**
	 * onMapLoadFinish appends every map that finishes loading, so the last entry is the map on
	 * screen. onBackPressed and onCreateView pop entries from the end.
	 */
	private LinkedList<EditorKey> mapKeyHistory = new LinkedList<>();
	private Placemark selectedPlacemark = null;
	private int routeStepIndex = 0;
	/**
	 * Set by onDirectionsReroute and passed to the next Directions builder. requestDirections
	 * resets it right after building, so only one request carries the flag.
	 */
	private boolean reroute = false;
	private MapView mapView;
	private int pendingCount = 0;
	/**
	 * Friends from the previous poll. onRenderFriendsEvent diffs each new poll against this list.
	 */
	private List<Friend> friends = new ArrayList<>();
	/**
	 * Friend markers keyed by friend key. Cleared on every map load so the next poll rebuilds them
	 * for the new map.
	 */
	private Map<String, Marker> friendMarkers = new HashMap<>();
	private Friend selectedFriend;
	/**
	 * Created in onResume and cancelled and dropped in onPause, so polling only runs while the
	 * fragment is resumed.
	 */
	private Timer friendsTimer;
	private TimerTask friendsTimerTask;
	/**
	 * Latest orientation and location. updateOrientation passes both to the detector even if one
	 * of them has not arrived yet.
	 */
	MeridianOrientation orientation;
	MeridianLocation currentLocation;
	private OrientationDetector orientationDetector;
	/**
	 * An in-flight current-location lookup. While it runs, startDirections ignores new calls, and
	 * onStop cancels it.
	 */
	private LocationRequest locationRequest;
	// default listener that handles no directions event itself
	private MapView.DirectionsEventListener directionsListener = new MapView.DirectionsEventListener() {
		// Every boolean callback here returns false, so the fragment's checks fall through to its
		// own handling. Because onDirectionsClosed negates the result, the fragment's
		// onDirectionsClosed returns true with this listener.
		@Override
		public boolean onDirectionsClick(Marker marker) {
			return false;
		}

		@Override
		public boolean onDirectionsClosed() {
			return false;
		}

		@Override
		public boolean onDirectionsError(Throwable error) {
			return false;
		}

		@Override
		public void onDirectionsReroute() {
		}

		@Override
		public boolean onDirectionsStart() {
			return false;
		}

		@Override
		public boolean onRouteStepIndexChange(int newRouteStepIndex) {
			return false;
		}

		@Override
		public void onUseAccessiblePathsChange() {
		}
	};

	/**
	 * Starts from the library defaults, hides the map label and the levels control, and applies
	 * the current app's accent color.
	 */
	private static com.valrorio.meridian.maps.MapOptions defaultMapOptions() {
		com.valrorio.meridian.maps.MapOptions options = com.valrorio.meridian.maps.MapOptions.getDefaultOptions();
		options.HIDE_MAP_LABEL = true;
		options.HIDE_LEVELS_CONTROL = true;
		options.ACCENT_COLOR = MeridianApplication.getCurrentApp().getColors().getAccentColor();
		return options;
	}

	/**
	 * Decides between ACCESSIBLE and WALKING transport whenever a directions request is built or
	 * rebuilt.
	 */
	private boolean isAccessibleMode() {
		return MapView.isAccessible(getActivity());
	}

	/**
	 * Posts the loaded map's group and name. Nothing is posted when there is no view or no map
	 * info yet. onPause posts a cleared event instead.
	 */
	private void reportMapView() {
		if (mapView != null && mapView.getMapInfo() != null) {
			MapViewEvent.forMap(mapView.getMapInfo().getGroupName(), mapView.getMapInfo().getName())
					.post();
		}
	}

	/**
	 * Runs only when there is a route to check against. routeStepIndex must stay inside the
	 * route's steps: it is reset to 0 for each new route and updated through
	 * onRouteStepIndexChange.
	 */
	private void updateOrientation() {
		if (orientationDetector != null && route != null) {
			RouteStep routeStep = route.getSteps().get(routeStepIndex);
			orientationDetector.checkOrientation(currentLocation, orientation, routeStep);
		}
	}

	public static MapFragment newInstance(EditorKey mapKey) {
		return newInstance(mapKey, defaultMapOptions());
	}

	/**
	 * The map key must have a parent, which is stored as the app key. Otherwise
	 * IllegalArgumentException is thrown. Null options are left out, so onCreate reads null and
	 * onCreateView falls back to defaultMapOptions.
	 */
	public static MapFragment newInstance(EditorKey mapKey, MapOptions mapOptions) {
		MapFragment f = new MapFragment();
		// A newly constructed fragment has no arguments, so a fresh Bundle is normally created
		// here.
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		if (mapKey == null || mapKey.getParent() == null) {
			throw new IllegalArgumentException("MapKey must not be null and must have parent.");
		}
		args.putSerializable("meridian.MapKey", mapKey);
		args.putSerializable("meridian.AppKey", mapKey.getParent());
		if (mapOptions != null) {
			args.putSerializable("meridian.mapOptions", mapOptions);
		}
		f.setArguments(args);
		return f;
	}

	public static MapFragment newInstance(EditorKey appKey,
										  DirectionsDestination pendingDestination) {
		return newInstance(appKey, null, pendingDestination, defaultMapOptions());
	}

	public static MapFragment newInstance(EditorKey appKey, DirectionsSource fromKey, 
			DirectionsDestination pendingDestination) {
		return newInstance(appKey, fromKey, pendingDestination, defaultMapOptions());
	}

	/**
	 * Both appKey and pendingDestination are required. For a placemark destination, the
	 * placemark's parent map becomes the map to open. For other destinations, onCreateView picks
	 * the app's default map. The source is optional; without it, onResume looks up the current
	 * location.
	 */
	public static MapFragment newInstance(EditorKey appKey, DirectionsSource fromKey,
			DirectionsDestination pendingDestination, MapOptions mapOptions) {
		MapFragment f = new MapFragment();
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		if (appKey == null) {
			throw new IllegalArgumentException("appKey must not be null.");
		}
		args.putSerializable("meridian.AppKey", appKey);
		if (pendingDestination instanceof DirectionsDestination.PlacemarkKey) {
			DirectionsDestination.PlacemarkKey pk = (DirectionsDestination.PlacemarkKey) pendingDestination;
			args.putSerializable("meridian.MapKey", pk.getPlacemarkKey().getParent());			
		}
		if (mapOptions != null) {
			args.putSerializable("meridian.mapOptions", mapOptions);
		}
		if (fromKey != null) {
			args.putSerializable("meridian.FromKey", fromKey);			
		}
		// The null check on the destination comes last. The arguments are attached only when a
		// destination exists, so a rejected call leaves no configured fragment.
		if (pendingDestination != null) {
			args.putSerializable("meridian.PendingDestinationKey", pendingDestination);
			f.setArguments(args);
		} else {
			throw new IllegalArgumentException("pendingDestination must not be null.");
		}
		return f;
	}

	/**
	 * The map key is optional here. Without it, onCreateView uses the app id and the default map,
	 * and onTagsUpdated can switch to the tag's map. The tag MAC is required.
	 */
	public static MapFragment newInstanceForTag(EditorKey mapKey, String tagMac,
			DirectionsDestination pendingDestination) {
		MapFragment f = new MapFragment();
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		if (mapKey != null) {
			if (mapKey.getParent() == null) {
				throw new IllegalArgumentException("MapKey must must have parent.");
			}
			args.putSerializable("meridian.MapKey", mapKey);
			args.putSerializable("meridian.AppKey", mapKey.getParent());
		}
		if (tagMac == null) {
			throw new IllegalArgumentException("tag must not be null");
		}
		args.putSerializable("meridian.TagMacKey", tagMac);
		if (pendingDestination != null) {
			args.putSerializable("meridian.PendingDestinationKey", pendingDestination);
		}
		f.setArguments(args);
		return f;
	}

	/**
	 * Only the placemark key is stored. onCreate derives the map from its parent and the app from
	 * its grandparent.
	 */
	public static MapFragment newInstanceForPlacemark(EditorKey placemarkKey) {
		MapFragment f = new MapFragment();
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		if (placemarkKey == null) {
			throw new IllegalArgumentException("placemarkKey must not be null");
		}
		args.putSerializable("meridian.PlacemarkKey", placemarkKey);
		f.setArguments(args);
		return f;
	}

	/**
	 * Same rules as the tag variant: the map key is optional, but when given it must have a
	 * parent, and the friend key is required.
	 */
	public static MapFragment newInstanceForFriend(EditorKey mapKey, String friendKey,
												   DirectionsDestination pendingDestination) {
		MapFragment f = new MapFragment();
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		if (mapKey != null) {
			if (mapKey.getParent() == null) {
				throw new IllegalArgumentException("MapKey must must have parent.");
			}
			args.putSerializable("meridian.MapKey", mapKey);
			args.putSerializable("meridian.AppKey", mapKey.getParent());
		}
		if (friendKey == null) {
			throw new IllegalArgumentException("Friend must not be null");
		}
		args.putSerializable("meridian.FriendKey", friendKey);
		if (pendingDestination != null) {
			args.putSerializable("meridian.PendingDestinationKey", pendingDestination);
		}
		f.setArguments(args);
		return f;
	}

	/**
	 * Opens the search screen so the user can pick a starting point. The destination is put in the
	 * intent so onActivityResult can read it back with the chosen source. A null destination sends
	 * null exclusions.
	 */
	private void showSearch(DirectionsDestination dest) {
        Intent searchIntent = SearchActivity.createIntent(getActivity(), this.appKey,
				dest == null ? null : dest.getSearchExclusions());
        searchIntent.putExtra("meridian.PendingDestinationKey", dest);
        startActivityForResult(searchIntent, SEARCH_REQUEST_CODE);
	}
	
	/**
	 * Any earlier request is cancelled first. When detached, only the destination is kept and the
	 * source is dropped; onResume restarts it, using directionsSource if set and otherwise a
	 * location lookup. The request takes its transport type from accessibility mode and carries
	 * the reroute flag once.
	 */
	private void requestDirections(DirectionsDestination dest, DirectionsSource from) {
		if (directions != null) {directions.cancel();}
		if (getActivity() == null) {
			this.pendingDestination = dest;
			return;
		}
		pendingDestination = null;
		directions = new Directions.Builder()
				.setAppKey(appKey)
				.setDestination(dest)
				.setListener(new Directions.DirectionsRequestListener() {
					@Override
					public void onDirectionsRequestCanceled() {
						mapView.onDirectionsRequestCanceled();
					}

					@Override
					public void onDirectionsRequestComplete(
							DirectionsResponse directionsResponse) {
						// Only the first route of the response is used. The step index restarts at
						// 0 so orientation checks begin at the first step.
						route = directionsResponse.getRoutes().get(0);
						routeStepIndex = 0;
						if (mapView != null) {
							mapView.onDirectionsRequestComplete(directionsResponse);
						}
					}

					@Override
					public void onDirectionsRequestError(Throwable error) {
						if (mapView != null) {
							mapView.onDirectionsRequestError(error);
						}
					}

					@Override
					public void onDirectionsRequestStart() {
						mapView.onDirectionsRequestStart();
					}
                })
				.setTransportType(isAccessibleMode()?TransportType.ACCESSIBLE:TransportType.WALKING).setReroute(reroute).setSource(from).build();
		reroute = false;
		directions.calculate();
	}

	@Override
	protected boolean onBackPressed() {
		// The last history entry is the map on screen, so removing it exposes the previous map.
		// After switching, that entry is removed too because onMapLoadFinish adds it again.
		// Example: [A, B] becomes [A], the view switches to A, the list becomes [], and the load
		// makes it [A]. With one or no entries, getLast throws and the default back handling runs.
		if (mapKeyHistory != null && !mapKeyHistory.isEmpty()) {
			mapKeyHistory.removeLast();
		}
		try {
			EditorKey map = mapKeyHistory.getLast();
			mapView.setMapKey(map);
			mapKeyHistory.removeLast();
			return true;
		} catch (NoSuchElementException e) {
			return super.onBackPressed();
		}
	}

	@Override
	protected ChangeToolbarEvent createToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	/**
	 * The fragment enters reorienting mode and cancels any running request. Calls made while a
	 * location lookup runs are ignored. The destination is remembered as a friend or tag for live
	 * updates. With Bluetooth and location on, the current location becomes the source. A null
	 * result, or any error other than cancellation, opens search instead, and search also opens
	 * when either service is off.
	 */
	public void startDirections(final DirectionsDestination dest) {
		reorienting = true;
        if (directions != null) {directions.cancel();}
		if (locationRequest != null && locationRequest.isRunning()) return;
		directionsSource = null;
		if (getActivity() == null) {
			this.pendingDestination = dest;
			return;
		}
		if (dest instanceof DirectionsDestination.FriendPoint) {
			selectedFriend = ((DirectionsDestination.FriendPoint) dest).getFriend();
		} else {
			selectedFriend = null;
		}
		if (dest instanceof DirectionsDestination.TagPoint) {
			tagPoint = (DirectionsDestination.TagPoint) dest;
		} else {
			tagPoint = null;
		}
		pendingDestination = null;
		// Shows the request as started while the location lookup runs. The search result path
		// later tells the map view the request was cancelled.
		mapView.onDirectionsRequestStart();
		if (Dev.isBluetoothEnabled(getContext()) && Dev.isLocationEnabled(getContext())) {
			locationRequest = LocationRequest.requestCurrentLocation(getActivity(), appKey, new LocationRequest.LocationRequestListener() {
				@Override
				public void onError(LocationRequest.ErrorType errorType) {
					if (errorType != LocationRequest.ErrorType.CANCELED) {
						MapFragment.this.showSearch(dest);
					}
				}

				@Override
				public void onResult(MeridianLocation meridianLocation) {
					if (meridianLocation == null) {
						MapFragment.this.showSearch(dest);
					} else {
						startDirections(dest, DirectionsSource.forMapPoint(meridianLocation.getMapKey(), meridianLocation.getPoint()));
					}
				}
			});
		} else {
			showSearch(dest);
		}
	}

	/**
	 * Used when the source is already known, for example from a search result, a location fix or
	 * the FromKey argument.
	 */
	protected void startDirections(DirectionsDestination destination, DirectionsSource source) {
		requestDirections(destination, source);
	}

	/**
	 * Gives a custom marker only for the focused placemark and returns null for every other
	 * placemark. The focused placemark is shown even if it is flagged hidden. Its weight of 100 is
	 * far above the 1.1 and 3.1 used for friend and tag markers.
	 */
	@Override
	public Marker markerForPlacemark(Placemark placemark) {
		if (this.placemarkKey == null || !this.placemarkKey.equals(placemark.getKey()) ||
				getContext() == null) {
			return null;
		}
		if (placemark.isHideOnMap()) {
			placemark.setHideOnMap(false);
		}
		Marker marker = new FlatPlacemarkMarker.Builder(getContext())
				.setPlacemark(placemark)
				.build();
		marker.setWeight(100f);
		return marker;
	}

	/**
	 * For a selected friend or tag, this builds a second 60 dp marker at the same position. That
	 * size gives weight 3.1 and makes canBeSelected false. It is kept in a field so later friend
	 * or tag updates can move it. Other markers get null.
	 */
	@Override
	public Marker markerForSelectedMarker(Marker marker) {
		if (getContext() != null) {
			if (marker instanceof FriendMarker) {
				selectedFriendMarker = new FriendMarker(getActivity(),
						((FriendMarker) marker).getFriend(), 60);
				selectedFriendMarker.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
				return selectedFriendMarker;
			} else if (marker instanceof TagBeaconMarker) {
				selectedTagMarker = new TagBeaconMarker(getActivity(),
						((TagBeaconMarker) marker).getTagBeacon(), 60);
				selectedTagMarker.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
				return selectedTagMarker;
			}
		}
		return null;
	}

	/**
	 * Handles only the search request. A placemark that reports isInvalid is routed by key; any
	 * other placemark is routed by its map point. Result code 99 pops the back stack when a
	 * destination is pending and there are entries to pop. After any search result, the map view
	 * is told the request was cancelled, even when a new request was just started above.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SEARCH_REQUEST_CODE) {
			reorienting = false;
            if(resultCode == Activity.RESULT_OK) {
				DirectionsDestination destination = (DirectionsDestination)data.getSerializableExtra("meridian.PendingDestinationKey");
				Placemark placemark = SearchActivity.getSearchResult(data).getPlacemark();
				DirectionsSource source;
				if (placemark.isInvalid()) {
					source = DirectionsSource.forPlacemarkKey(placemark.getKey());
				} else {
					source = DirectionsSource.forMapPoint(placemark.getKey().getParent(), new PointF(placemark.getX(), placemark.getY()));
				}
				startDirections(destination, source);
            } else if (resultCode == 99 && pendingDestination != null && getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack();
			}
			if (mapView != null) {
				mapView.onDirectionsRequestCanceled();
			}
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When the bottom sheet becomes half-expanded while something is selected, onMapClick is
	 * called. This is the same call used elsewhere here to drop a selection.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBottomSheetStateEvent(BottomSheetStateEvent event) {
		if (event.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED) {
			if (selectedPlacemark != null || selectedTagMarker != null || selectedFriendMarker != null) {
				mapView.onMapClick();
			}
		}
	}

	/**
	 * A placemark callout opens a placemark link, and a tag marker opens a tag link. Both return
	 * true to mark the click handled. Other markers return false.
	 */
	@Override
	public boolean onCalloutClick(Marker marker) {
		Placemark point = mapView.getAssociatedPlacemark(marker);
		if (point != null) {
			LinkEvent.create(Link.forPlacemark(point.getName(), point.getKey().getId())).post();
			return true;
		} else if (marker instanceof TagMarker) {
			LOG.debug("Opening link to Tag fragment");
			TagBeacon tag = ((TagMarker) marker).getTagBeacon();
			LinkEvent.create(Link.forTag(tag.getTitle(), tag.getMac())).post();
			return true;
		}
		return false;
	}

	/**
	 * The placemark key, when present, overrides the app and map keys taken from the arguments.
	 * Saved state restores the route, step, reroute flag and options, and saved options win over
	 * the argument options. The pending destination and source are read only when no route was
	 * restored, so a recreated fragment showing a route does not request it again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appKey = (EditorKey) getArguments().getSerializable("meridian.AppKey");
		mapKey = (EditorKey) getArguments().getSerializable("meridian.MapKey");
		placemarkKey = (EditorKey) getArguments().getSerializable("meridian.PlacemarkKey");
		if (placemarkKey != null) {
			appKey = placemarkKey.getParent().getParent();
			mapKey = placemarkKey.getParent();
		}
		this.tagMac = (String) getArguments().getSerializable("meridian.TagMacKey");
		if(!Strings.isNullOrEmpty(tagMac)) {
			waitingForTagMap = true;
		}
		this.friendKey = (String) getArguments().getSerializable("meridian.FriendKey");
		this.mapOptions = (MapOptions)getArguments().getSerializable("meridian.mapOptions");
		if (savedInstanceState != null) {
			route = (Route) savedInstanceState.getSerializable("meridian.RouteKey");
			routeStepIndex = savedInstanceState.getInt("meridian.RouteStepKey", 0);
			reroute = savedInstanceState.getBoolean("meridian.RouteReroute", false);
			com.valrorio.meridian.maps.MapOptions options = (MapOptions)savedInstanceState.getSerializable("meridian.mapOptions");
			if (options != null) {
				mapOptions = options;
			}
		}
		if (route == null) {
            if (getArguments().getSerializable("meridian.FromKey") != null) {
                directionsSource = (DirectionsSource) getArguments().getSerializable("meridian.FromKey");
            }
			if (getArguments().getSerializable("meridian.PendingDestinationKey") != null) {
				pendingDestination = (DirectionsDestination) getArguments().getSerializable("meridian.PendingDestinationKey");
			}
		}
		// The detector reports to this fragment through onOrientationRight and onOrientationWrong.
		// updateOrientation feeds it the location, orientation and current step.
		orientationDetector = new DefaultOrientationDetector();
		orientationDetector.setListener(this);
	}

	/**
	 * The view is inflated, then the map view is wired and keyed. If the map cannot be built
	 * because OpenGL is unsupported, the fragment removes itself and returns null. onResume then
	 * sees no mapView and does nothing.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = null;
		try {
			mapView = inflater.inflate(R.layout.fragment_map, container, false);
		} catch (InflateException e) {
			Throwable exception = e;
			Throwable cause = e.getCause();
			// Walks the cause chain to its deepest throwable. A wrapped
			// OpenGLNotSupportedException is found however many layers deep it is. Any other root
			// cause rethrows the original InflateException.
			while (cause != null) {
				exception = cause;
				cause = exception.getCause();
			}
			if (exception instanceof MapView.OpenGLNotSupportedException) {
				//noinspection ConstantConditions
				getFragmentManager().beginTransaction().remove(MapFragment.this).commit();
			} else {
				throw e;
			}
		}
		if (mapView == null) {
			return null;
		}
		this.mapView = mapView.findViewById(R.id.fm_mapview);
		this.mapView.setMapEventListener(this);
		this.mapView.setDirectionsEventListener(this);
		this.mapView.setMarkerEventListener(this);
		if (appKey == null) {
			appKey = EditorKey.forApp(MeridianApplication.getAppId());
		}
		this.mapView.setAppKey(appKey);
		// A non-empty history means the view is being rebuilt for this same fragment instance. The
		// last map shown wins over the argument map and is removed, because its load adds it back.
		if (mapKeyHistory.size() > 0) {
			mapKey = mapKeyHistory.getLast();
			mapKeyHistory.removeLast();
		}
        if(mapKey == null) {
            MapInfo info = MeridianApplication.getCurrentApp().getDefaultMap();
            if(info != null) {
                mapKey = info.getKey();
            }
        }
		if (this.mapOptions == null) {
			this.mapOptions = defaultMapOptions();
		}
		// Combines the fragment's map options with the app-level map view options loaded from
		// MeridianApplication.
		this.mapView.setOptions(mapOptions, MeridianApplication.loadApp(false).getMapViewOptions());
		this.mapView.setMapKey(mapKey);
		if (route != null) {
			this.mapView.setRoute(route, routeStepIndex);
		}
		return mapView;
    }

	/**
	 * Releases the map view and disposes of the tag stream. The view reference is dropped so later
	 * callbacks that check mapView do nothing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		if (tagStream != null) {
			tagStream.dispose();
		}
	}

	/**
	 * The delegate listener gets the first chance to handle the click. A placemark that reports
	 * isInvalid is routed by key; any other placemark is routed by its map point. Friends and tags
	 * need a known location, otherwise false is returned. After starting directions this still
	 * returns false.
	 */
	@Override
	public boolean onDirectionsClick(Marker marker) {
		DirectionsDestination dest;
		if (directionsListener != null && directionsListener.onDirectionsClick(marker)) {
			return true;
		}
		Placemark point = mapView.getAssociatedPlacemark(marker);
		if (point != null) {
			if (point.isInvalid()) {
				dest = DirectionsDestination.forPlacemarkKey(point.getKey());
			} else {
				dest = DirectionsDestination.forMapPoint(point.getKey().getParent(), new PointF(point.getX(), point.getY()));
			}
		} else if (marker instanceof FriendMarker) {
			selectedFriend = ((FriendMarker)marker).getFriend();
			if (selectedFriend == null || selectedFriend.getLocation() == null) {
				return false;
			}
			dest = DirectionsDestination.forFriend(selectedFriend);
		} else if (marker instanceof TagMarker) {
			tagPoint = new DirectionsDestination.TagPoint();
			tagPoint.setTag(((TagMarker) marker).getTagBeacon());
			TagBeacon tag = ((TagMarker)marker).getTagBeacon();
			if (tag == null || tag.getLocation() == null) {
				return false;
			}
			dest = tagPoint;
		} else {
			return false;
		}
		startDirections(dest);
		return false;
	}

	/**
	 * Clears all route state, resets the orientation detector and hides the reorient banner. With
	 * the default listener this returns true.
	 */
	@Override
	public boolean onDirectionsClosed() {
		reorienting = false;
		selectedFriend = null;
		tagPoint = null;
		route = null;
		if (mapView != null) {
			mapView.setRoute(null, 0);
		}
		if (orientationDetector != null) {
			orientationDetector.reset();
			if (mapView != null) {
				mapView.hideBannerMessage(null);
			}
		}

		return directionsListener != null && !directionsListener.onDirectionsClosed();
	}

	/**
	 * Clears destination tracking without touching the route shown. With the default listener this
	 * returns false.
	 */
	@Override
	public boolean onDirectionsError(Throwable e) {
		reorienting = false;
		selectedFriend = null;
		tagPoint = null;
		return directionsListener != null && directionsListener.onDirectionsError(e);
	}

	/**
	 * Flags the next request as a reroute. For a friend or tag destination, the initial location
	 * is refreshed first so the new route targets where the destination is now. The reroute then
	 * runs through the full startDirections path, including the location lookup.
	 */
	@Override
	public void onDirectionsReroute() {
		reroute = true;
		if (directions.getDestination() instanceof DirectionsDestination.FriendPoint) {
			DirectionsDestination.FriendPoint f = (DirectionsDestination.FriendPoint)directions.getDestination();
			f.updateInitialLocation();
		} else if (directions.getDestination() instanceof DirectionsDestination.TagPoint) {
			DirectionsDestination.TagPoint t = (DirectionsDestination.TagPoint)directions.getDestination();
			t.updateInitialLocation();
		}
		startDirections(directions.getDestination());
	}

	@Override
	public boolean onDirectionsStart() {
		return directionsListener != null && directionsListener.onDirectionsStart();
	}

	/**
	 * Picker expansion is suppressed while directions are being set up or followed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExpandPickerEvent(PickerExpandEvent e) {
		if(this.mapView != null && !reorienting) {
			this.mapView.expandPicker();
		}
	}

	@Override
	public boolean onLocationButtonClick() {
		return false;
	}

	@Override
	public void onLocationUpdated(MeridianLocation location) {
		currentLocation = location;
		updateOrientation();
	}

	/**
	 * The dialog is shown only while attached. The throwable's message is preferred, and the
	 * generic invalid-map text is used when it is missing or empty. The map view is reported
	 * either way.
	 */
	@Override
	public void onMapLoadFail(Throwable throwable) {
		if (isAdded()) {
			String message = getString(R.string.mr_error_invalid_map);
			if (throwable != null && !Strings.isNullOrEmpty(throwable.getLocalizedMessage())) {
				message = throwable.getLocalizedMessage();
			}
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.wl_error))
					.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.mr_ok, null)
					.show();
		}
		reportMapView();

    }

    @Override
    public void onMapLoadFinish() {
        // This append is what onBackPressed and onCreateView rely on to find the previous map.
        mapKeyHistory.add(mapView.getMapKey());
		reportMapView();
    }

    @Override
    public void onMapLoadStart() {
        // mapView already holds the key being loaded. If it differs from the last loaded map while
        // a placemark is selected, the placemark's callout is dismissed.
        if(mapKeyHistory.size() > 0 && !mapKeyHistory.peekLast().equals(mapView.getMapKey()) && selectedPlacemark != null) {
			CalloutEvent.dismiss().post();
        }
		if (friendMarkers != null) {
			friendMarkers.clear();
		}
		// The tag stream is rebuilt for each map load. It is filtered to the single tracked tag
		// when tagMac is set, otherwise to the new map. The previous stream is stopped first so two
		// streams do not both deliver.
		if ((placemarkKey == null && Meridian.getShared().showTags()) || !Strings.isNullOrEmpty(this.tagMac)) {
			if (tagStream != null) {
				tagStream.stopUpdatingTags();
			}
			tagMarkers.clear();
			// The local builder shares its name with the field. The field is replaced only when
			// build returns.
			TagStream.Builder tagStream = new TagStream.Builder();
			if (Strings.isNullOrEmpty(tagMac)) {
				tagStream.addMapKey(mapView.getMapKey());
			} else {
				tagStream.addTagMac(appKey, tagMac);
			}
			this.tagStream = tagStream.setListener(MapFragment.this).build();
			this.tagStream.startUpdatingTags();
		} else {
			// Without tags, the reference is dropped. onResume, onPause and onDestroy null-check
			// it before use.
			tagStream = null;
		}
    }

	@Override
	public void onMapRenderFinish() {

	}

	@Override
	public void onMapTransformChange(Matrix transform) {

	}

	/**
	 * Each kind of marker dismisses the callout and clears its own selection field. A tag marker
	 * counts only if it is in tagMarkers. Returns false in all cases.
	 */
	@Override
	public boolean onMarkerDeselect(Marker marker) {
        if(mapView.getAssociatedPlacemark(marker) != null) {
			CalloutEvent.dismiss().post();
			selectedPlacemark = null;
        } else if (marker instanceof TagBeaconMarker && tagMarkers.containsValue(marker)) {
			CalloutEvent.dismiss().post();
			selectedTagMarker = null;
		} else if (marker instanceof FriendMarker) {
			CalloutEvent.dismiss().post();
			selectedFriendMarker = null;
		} else if (mapView.isCurrentLocationMarker(marker)) {
			CalloutEvent.dismiss().post();
        }
		return false;
	}

	@Override
	public boolean onMarkerSelect(Marker marker) {
		// Both friend and tag selections are cleared up front, and only the branch that matches
		// sets one again.
		selectedFriendMarker = null;
		selectedTagMarker = null;
		Placemark point = mapView.getAssociatedPlacemark(marker);
		if(point != null) {
			// Placemark selection is ignored while a route is shown. The map's own callout is
			// replaced by a CalloutEvent.
			if (mapView.getRoute() != null) {
				return false;
			}
			marker.setShowsCallout(false);
			EditorKey mapKey;
			// A placemark linked to another map switches to that map instead of selecting, and
			// returns true.
			if((mapKey = point.getRelatedMapKey()) != null) {
				if(mapView != null) {
					mapView.setMapKey(mapKey);
					return true;
				}
			}
			selectedPlacemark = point;
			CalloutEvent.forPlacemark(point.getName(), point).post();
		} else if(marker instanceof TagBeaconMarker && tagMarkers.containsValue(marker)) {
			if (mapView.getRoute() != null) {
				return false;
			}
			marker.setShowsCallout(false);
			selectedTagMarker = (TagBeaconMarker) marker;
			TagBeacon t = selectedTagMarker.getTagBeacon();
			CalloutEvent.forTag(t.getName(), t.getMac()).post();
		} else if(marker instanceof FriendMarker && friendMarkers.containsValue(marker)) {
			marker.setShowsCallout(false);
			selectedFriendMarker = (FriendMarker) marker;
			CalloutEvent.forFriend(selectedFriendMarker.getFriend()).post();
		} else if (mapView.isCurrentLocationMarker(marker)) {
			marker.setShowsCallout(false);
			CalloutEvent.forLocation(marker.getCalloutTitle(), marker.getCalloutDetails()).post();
		}
		return false;
	}

	@Override
	public void onOrientationRight() {
		// Hides the reorient banner with a finished message once the heading matches the current
		// step.
		if (mapView != null && isVisible()) {
			mapView.hideBannerMessage(getString(R.string.mr_reorient_finished));
		}
	}

	@Override
	public void onOrientationUpdated(MeridianOrientation meridianOrientation) {
		orientation = meridianOrientation;
		updateOrientation();
	}

	@Override
	public void onOrientationWrong() {
		// The reorient prompt appears only during directions and while the fragment is visible.
		if (mapView != null && isVisible() && reorienting) {
			mapView.showBannerMessage(getString(R.string.mr_reorient_yourself));
		}
	}

	/**
	 * Stops the map view, friend polling and tag updates, and posts a cleared map event. onResume
	 * creates a new timer and restarts the stream.
	 */
	@Override
    public void onPause() {
		if (mapView != null) {mapView.onPause();}
		super.onPause();
		if (friendsTimer != null) {
			friendsTimer.cancel();
			friendsTimer = null;
		}
		if (friendsTimerTask != null) {
			friendsTimerTask.cancel();
			friendsTimerTask = null;
		}
		if (tagStream != null) {
			tagStream.stopUpdatingTags();
		}
		MapViewEvent.cleared().post();
	}

	/**
	 * Once placemarks load, the focused placemark's marker is found and selected through
	 * onMarkerClick. The view is then scrolled to centre near it. Nothing happens if the placemark
	 * has no marker on this map.
	 */
	@Override
	public void onPlacemarksLoadFinish() {
		if (this.placemarkKey != null && mapView != null && mapView.getAllMarkers() != null) {
			Marker marker = null;
			// find the placemark's marker
			for (Marker m : mapView.getAllMarkers()) {
				Placemark p = mapView.getAssociatedPlacemark(m);
				if (p != null && placemarkKey.equals(p.getKey())) {
					marker = m;
					break;
				}
			}
			if (marker == null) {
				return;
			}
			mapView.onMarkerClick(marker);

			// A view-sized rectangle is centred on the origin, scaled through the inverse of
			// getCurrentScreenToMapTransform, and centred at the marker's x minus 100 and its y.
			// Example: a 1000 by 800 view gives (-500,-400,500,400). An inverse that halves it
			// gives (-250,-200,250,200), which is then shifted to that point.
			RectF bounds = new RectF(0f, 0f, mapView.getWidth(), mapView.getHeight());
			bounds.offset(-bounds.width()/2f, -bounds.height()/2f);
			Matrix screenToMap = new Matrix();
			mapView.getCurrentScreenToMapTransform().invert(screenToMap);
			screenToMap.mapRect(bounds);
			bounds.offset(marker.getPosition()[0] - 100f, marker.getPosition()[1]);
			mapView.scrollToRect(bounds, true);
		}
	}

	/**
	 * Carries one poll result from the timer thread. onRenderFriendsEvent subscribes in EventBus
	 * MAIN mode, so the diff runs on the main thread.
	 */
	private class FriendsEvent extends BaseEvent {
		List<Friend> friends;

		FriendsEvent(List<Friend> fs) {
			friends = fs;
		}

		public List<Friend> getFriends() {
			return friends;
		}
	}

	/**
	 * Diffs the previous friends list against the new one. Removed means previously present but
	 * now absent or no longer on this map and sharing. Added means no marker yet and on this map.
	 * Updated means present in both and on this map. All three rely on Friend equality. With no
	 * map or no list, the markers are only cleared.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRenderFriendsEvent(FriendsEvent event) {
		final List<Friend> newFriends = event.getFriends();
		// Without a map view, a map key or a list, the marker map is only cleared. The previous
		// friends list stays as the baseline.
		if ((mapView == null || mapView.getMapKey() == null || newFriends == null) && friendMarkers != null) {
			friendMarkers.clear();
			return;
		}
		List<Friend> removed = ListFilter.filter(friends, new ListFilter.Predicate<Friend>() {
			@Override
			public boolean matches(Friend item) {
				if (newFriends.contains(item) && item.isInSameMapAndSharing(mapView.getMapKey())) {
					return false;
				}
				return true;
			}
		});
		// Removed markers are taken off in one REMOVE transaction with no animation. If the
		// selected friend is among them, onMapClick drops the selection.
		List<Marker> markerRemoved = new ArrayList<>();
		for (Friend f : removed) {
			if (friendMarkers.get(f.getKey()) != null) {
				markerRemoved.add(friendMarkers.get(f.getKey()));
				friendMarkers.remove(f.getKey());
			}

			if (selectedFriendMarker != null && selectedFriendMarker.getFriend().getKey().equals(f.getKey())) {
				mapView.onMapClick();
			}
		}
		if (!markerRemoved.isEmpty()) {
			mapView.commitTransaction(new Transaction.Builder()
					.setType(Transaction.Type.REMOVE)
					.setAnimationDuration(0)
					.addMarkers(markerRemoved)
					.build());
		}
		// This changes the event's list in place, so friends that are still present but off this
		// map drop out before the added and updated checks. The same list becomes the new
		// baseline.
		newFriends.removeAll(removed);
		List<Friend> added = ListFilter.filter(newFriends, new ListFilter.Predicate<Friend>() {
			@Override
			public boolean matches(Friend item) {
				if (friendMarkers.get(item.getKey()) == null && item.isInSameMapAndSharing(mapView.getMapKey())) {
					return true;
				}
				return false;
			}
		});
		// A marker is created only when the friend's location is on the map being shown.
		for (Friend f : added) {
			if (f.getLocation().getMapKey().equals(mapView.getMapKey())) {
				friendMarkers.put(f.getKey(), new FriendMarker(getActivity(), f));
			}
		}
		List<Friend> updated = ListFilter.filter(newFriends, new ListFilter.Predicate<Friend>() {
			@Override
			public boolean matches(Friend item) {
				if (friends.contains(item) && item.isInSameMapAndSharing(mapView.getMapKey())) {
					return true;
				}
				return false;
			}
		});
		// The selected friend's enlarged copy is moved in its own 250 ms transaction. The ordinary
		// marker and its friend object then take the new location.
		for (Friend f : updated) {
			if (selectedFriendMarker != null && selectedFriendMarker.getFriend().getKey().equals(f.getKey())) {
				selectedFriendMarker.setPosition(f.getLocation().getX().intValue(), f.getLocation().getY().intValue());
				mapView.commitTransaction(new Transaction.Builder()
						.setAnimationDuration(250L)
						.addMarker(selectedFriendMarker)
						.build());
			}
			((FriendMarker) friendMarkers.get(f.getKey())).friend.setLocation(f.getLocation());
			friendMarkers.get(f.getKey()).setPosition(f.getLocation().getX().intValue(), f.getLocation().getY().intValue());
		}
		// One animated transaction commits every friend marker, both new and moved.
		if (!friendMarkers.isEmpty()) {
			mapView.commitTransaction(new Transaction.Builder()
					.setAnimationDuration(250L)
					.addMarkers(friendMarkers.values())
					.build());
		}
		// The friend named at creation is selected the first time its marker exists. friendKey is
		// then cleared so this happens only once.
		if (friendKey != null) {
			for (Friend f : newFriends) {
				if (f.getKey().equals(friendKey) && friendMarkers.get(f.getKey()) != null) {
					final Marker marker = friendMarkers.get(f.getKey());
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.onMarkerClick(marker);
						}
					});
					friendKey = null;
					break;
				}
			}
		}
		// During directions to a friend, the selected friend's location is refreshed from the
		// poll. In startDirections this friend is taken from the FriendPoint destination, which
		// reroutes read.
		if (reorienting && selectedFriend != null) {
			for (Friend f : updated) {
				if (selectedFriend != null && f.getKey().equals(selectedFriend.getKey())) {
					selectedFriend.setLocation(f.getLocation());
					break;
				}
			}
		}
		friends = newFriends;
		// The level picker receives the new friends grouped by map.
		if (mapView.getLevelPickerControl() != null) {
			mapView.getLevelPickerControl().showFriends(
					LocationSharingUtils.friendsByMap(newFriends));
		}
	}

	/**
	 * Returns early when no map view was built. A pending destination starts here: directly when a
	 * source is known, otherwise through a location lookup. If directions were being set up and
	 * nothing is pending, they are closed.
	 */
	@Override
    public void onResume() {
        super.onResume();

        if(mapView == null) {
            return;
        }

		setToolbarTitle(getString(R.string.maps));

        mapView.onResume();

		if (pendingDestination != null) {
			if (directionsSource != null) {
				startDirections(pendingDestination, directionsSource);
			} else {
				startDirections(pendingDestination);
			}
		} else if (reorienting) {
			onDirectionsClosed();
		}

		// Friends are polled only when location sharing is enabled, a user is signed in and the
		// upload service runs. The first poll runs at once and then every 5000 ms. Errors are only
		// logged, so the markers stay as they were.
		if (MeridianApplication.getCurrentApp().isLocationSharingEnabled() && MeridianApplication.getCurrentUser() != null
				&& LocationSharing.shared().isUploadingServiceRunning()) {
			friendsTimer = new Timer();
			friendsTimerTask = new TimerTask() {
				@Override
				public void run() {
					LocationSharing.shared().getFriends(new LocationSharing.Callback<List<Friend>>() {
						@Override
						public void onSuccess(List<Friend> result) {
							new FriendsEvent(result).post();
						}

						@Override
						public void onError(LocationSharingException e) {
							LOG.debug("Error retrieving friends", e);
						}
					});
				}
			};
			friendsTimer.schedule(friendsTimerTask, new Date(), 5000);
		}
		if (tagStream != null) {
			tagStream.startUpdatingTags();
		}
    }

	/**
	 * The delegate may take over the change. Otherwise the index is kept so updateOrientation
	 * checks the step the map view is now showing.
	 */
	@Override
	public boolean onRouteStepIndexChange(int newRouteStepIndex) {
		if (directionsListener != null && directionsListener.onRouteStepIndexChange(newRouteStepIndex)) {
			return true;
		}
		routeStepIndex = newRouteStepIndex;
		return false;
	}

	/**
	 * The route and step are taken from the map view, so they reflect the latest step change. When
	 * the fragment has no options of its own, the view's options are saved instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null && mapView.getRoute() != null) {
			outState.putSerializable("meridian.RouteKey", mapView.getRoute());
			outState.putInt("meridian.RouteStepKey", mapView.getRouteStepIndex());
			outState.putBoolean("meridian.RouteReroute", reroute);
		}
		outState.putSerializable("meridian.mapOptions",
				mapOptions == null && mapView != null ? mapView.getOptions() : mapOptions);
	}

	/**
	 * Cancels a running location lookup. Its onError then gets CANCELED, which does not open
	 * search.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (locationRequest != null && locationRequest.isRunning()) {
			locationRequest.cancel();
		}
	}

	/**
	 * Uses the same condition that decides whether a stream is started. When tracking a tag, other
	 * MACs are skipped, and beacons without a marker are skipped. If the selected tag is removed,
	 * it is deselected. The REMOVE transaction is committed even when it holds no markers.
	 */
	@Override
	public void onTagsRemoved(List<TagBeacon> tags) {
		if (!Strings.isNullOrEmpty(tagMac) || (Meridian.getShared().showTags() && this.placemarkKey == null)) {
			Transaction.Builder transaction = new Transaction.Builder()
					.setType(Transaction.Type.REMOVE);
			for(TagBeacon beacon : tags) {
				if (!Strings.isNullOrEmpty(tagMac) && !beacon.getMac().equals(tagMac)) {
					continue;
				}
				TagBeaconMarker marker = tagMarkers.get(beacon);
				if(marker == null) {
					continue;
				}
				transaction.addMarker(marker);
				if (selectedTagMarker != null &&
						selectedTagMarker.getTagBeacon().getMac().equals(beacon.getMac())) {
					mapView.onMapClick();
				}
			}
			if (mapView != null) {
				mapView.commitTransaction(transaction.build());
			}
		}
	}

	/**
	 * Each update creates or moves markers for beacons on the shown map and commits them in one
	 * UPDATE transaction. Control tags are hidden unless a single tag is tracked. The selected
	 * copy and a live tag destination follow the beacon too.
	 */
	@Override
	public void onTagsUpdated(List<TagBeacon> tags) {
		LOG.verbose("we got %s tags", tags.size());
		if (Strings.isNullOrEmpty(tagMac) &&
				(!Meridian.getShared().showTags() || this.placemarkKey != null)) {
			return;
		}
		LOG.debug("Showing them");
		Transaction.Builder transaction = new Transaction.Builder()
				.setType(Transaction.Type.UPDATE);
		boolean isNew = false;
		TagBeaconMarker tagBeaconMarker = null;
		for (final TagBeacon beacon : tags) {
			if (!Strings.isNullOrEmpty(tagMac)) {
				if (!beacon.getMac().equals(tagMac)) {
					continue;
				}
				// On the tracked tag's first update, if it is not on the map the fragment was
				// opened with, the view switches to the tag's map and the loop stops. The new map
				// load then builds a fresh stream.
				if (!beacon.getLocation().getMapKey().equals(mapKey) && waitingForTagMap) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mapView.setMapKey(EditorKey.forMap(beacon.getMapId(), appKey));
						}
					});
					waitingForTagMap = false;
					break;
				}
				waitingForTagMap = false;
			}
			if (!beacon.getMapId().equals(mapView.getMapKey().getId())) {
				continue;
			}
			if (Strings.isNullOrEmpty(tagMac) && beacon.isControlTag()) {
				continue;
			}
			TagBeaconMarker marker = tagMarkers.get(beacon);
			if (marker == null) {
				// A detached fragment stops before creating markers, and this batch's transaction
				// is not committed.
				if (getContext() == null) {
					return;
				}
				marker = new TagBeaconMarker(getActivity(), beacon);
				tagMarkers.put(beacon, marker);
				// isNew reflects only the last beacon processed. In tracked-tag mode only one
				// beacon gets this far, so it tells whether that tag's marker was just created.
				isNew = true;
			} else {
				PointF point = beacon.getLocation().getPoint();
				marker.setPosition(point.x, point.y);
				isNew = false;
			}
			if (!Strings.isNullOrEmpty(tagMac)) {
				tagBeaconMarker = marker;
			}
			transaction.addMarker(marker);
			if (selectedTagMarker != null &&
					selectedTagMarker.getTagBeacon().getMac().equals(beacon.getMac())) {
				PointF point = beacon.getLocation().getPoint();
				selectedTagMarker.setPosition(point.x, point.y);
				transaction.addMarker(selectedTagMarker);
			}
			if (reorienting && tagPoint != null && beacon.getMac().equals(tagPoint.getTag().getMac())) {
				tagPoint.updateLocation(beacon.getLocation());
			}
		}
		if (mapView != null && transaction.getSize() > 0) {
			mapView.commitTransaction(transaction.build());
			// A newly created marker for the tracked tag is selected and scrolled into view, as in
			// onPlacemarksLoadFinish, but only outside directions. It becomes the selected tag
			// marker.
			if (isNew && tagBeaconMarker != null && !reorienting) {
				final TagBeaconMarker centerMarker = tagBeaconMarker;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mapView != null) {
							mapView.onMarkerClick(centerMarker);
							RectF bounds = new RectF(0f, 0f, mapView.getWidth(), mapView.getHeight());
							bounds.offset(-bounds.width() / 2f, -bounds.height() / 2f);
							Matrix screenToMap = new Matrix();
							mapView.getCurrentScreenToMapTransform().invert(screenToMap);
							screenToMap.mapRect(bounds);
							bounds.offset(centerMarker.getPosition()[0] - 100f, centerMarker.getPosition()[1]);
							mapView.scrollToRect(bounds, true);
						}
					}
				});
				selectedTagMarker = tagBeaconMarker;
			}
		}
	}

	/**
	 * Notifies the delegate, then rebuilds the current request from the existing one with the new
	 * transport type and recalculates it.
	 */
	@Override
	public void onUseAccessiblePathsChange() {
		if (directionsListener != null) {
			directionsListener.onUseAccessiblePathsChange();
		}
		if (directions != null) {
			directions = new Directions.Builder(directions)
					.setTransportType(isAccessibleMode()?TransportType.ACCESSIBLE:TransportType.WALKING)
					.build();
			directions.calculate();
		}
	}

	/**
	 * Tag marker whose size in dp sets its role. The default of 40 is an ordinary marker. Sizes of
	 * 60 or more mark the enlarged selected copy, which has weight 3.1 and cannot be selected. The
	 * activity is held weakly.
	 */
	private static class TagBeaconMarker extends TagMarker {
		private int sizeDp = 40;
		private WeakReference<Activity> activityRef;

		TagBeaconMarker(Activity activity, TagBeacon tag) {
			super(activity, tag);
			sizeDp = 40;
			activityRef = new WeakReference<>(activity);
		}

		TagBeaconMarker(Activity activity, TagBeacon tag, int size) {
			super(activity, tag);
			if (sizeDp != size) {
				sizeDp = size;
			}
			setWeight(size >= 60 ? 3.1f : 1.1f);
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public boolean canBeSelected() {
			return sizeDp < 60;
		}

		private Bitmap bitmap;

		/**
		 * Returns the cached round image once loaded. Until then it returns the default bitmap,
		 * and with a valid image URL it starts a Glide load on the UI thread. Example for 40 dp:
		 * the image loads at 160 dp, is cropped to a circle, and is scaled to 40 dp. invalidate
		 * then makes the marker fetch the cached bitmap.
		 */
		@Override
		public Bitmap getBitmap() {
			if (bitmap != null) {
				return bitmap;
			}
			final String imageURL = super.getTagBeacon().getImageURL();
			if (StringUtils.isValidUrl(imageURL)) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Glide.with(activityRef.get().getApplicationContext()).load(imageURL)
								.asBitmap().centerCrop()
								.transform(new CircleTransform(Glide.get(activityRef.get()
												.getApplicationContext()).getBitmapPool(),
										Dev.get().dpToPix(2f)))
								.into(new SimpleTarget<Bitmap>(
										Math.round(Dev.get().dpToPix(sizeDp * 4)),
										Math.round(Dev.get().dpToPix(sizeDp * 4))) {
									@Override
									public void onResourceReady(Bitmap resource,
											GlideAnimation transition) {
										bitmap = Bitmap.createScaledBitmap(resource,
												Math.round(Dev.get().dpToPix(sizeDp)),
												Math.round(Dev.get().dpToPix(sizeDp)),
												false);
										TagBeaconMarker.this.invalidate(true);
									}
								});
					}
				});
				return super.getBitmap();
			} else {
				return super.getBitmap();
			}
		}
	}

    /**
     * Marker placed at the friend's coordinates truncated to integers and named with the friend's
     * full name. Its size follows the same rules as tag markers, and collision handling is turned
     * off.
     */
    private static class FriendMarker extends Marker {
		private final int sizeDp;
		private final Friend friend;
        private WeakReference<Activity> activityRef;

        FriendMarker(Activity activity, Friend friend) {
			this(activity, friend, 40);
		}

		FriendMarker(Activity activity, Friend friend, int size) {
			super(friend.getLocation().getX().intValue(), friend.getLocation().getY().intValue());
			this.friend = friend;
			sizeDp = size;
            activityRef = new WeakReference<>(activity);
			setWeight(size >= 60 ? 3.1f : 1.1f);
			setName(this.friend.getFullName());
		}
		
		Friend getFriend() {
			return this.friend;
		}

		@Override
		public boolean canBeSelected() {
			return sizeDp < 60;
		}

		private Bitmap bitmap;

		@Override
		public Bitmap getBitmap() {
			// Returns the cached image once it exists. Until then it returns null while a load
			// runs on the UI thread.
			if(this.bitmap != null) {
				return bitmap;
			}

			// With a valid photo URL, the photo is cropped to a circle at four times the size and
			// scaled down to sizeDp.
			if(StringUtils.isValidUrl(this.friend.getPhotoUrl())) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        com.bumptech.glide.Glide.with(activityRef.get().getApplicationContext()).load(friend.getPhotoUrl())
								.asBitmap().centerCrop()
								.transform(new CircleTransform(com.bumptech.glide.Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(), Dev.get().dpToPix(2f)))
								.into(new SimpleTarget<Bitmap>(Math.round(Dev.get().dpToPix(sizeDp * 4)), Math.round(Dev.get().dpToPix(sizeDp * 4))) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation transition) {
                                bitmap = Bitmap.createScaledBitmap(resource, Math.round(Dev.get().dpToPix(sizeDp)), Math.round(Dev.get().dpToPix(sizeDp)), false);
                                FriendMarker.this.invalidate(true);
                            }
                        });
                    }
                });
			} else {
				// Without a photo, an initials bitmap in the accent color is drawn, encoded to PNG
				// bytes and loaded through Glide from those bytes to apply the same circle
				// transform. The result is then scaled to sizeDp.
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap initialsBitmap = friend.getInitialsBitmap(Dev.get().dpToPix(sizeDp),
								Dev.get().dpToPix(sizeDp),
								Dev.get().dpToPix(24f),
								MeridianApplication.getCurrentApp().getColors().getAccentColor());
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						initialsBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] imageData = stream.toByteArray();
						Glide.with(activityRef.get().getApplicationContext())
								.fromBytes()
								.load(imageData)
								.transform(new CircleTransform(Glide.get(activityRef.get().getApplicationContext()).getBitmapPool(),
										Dev.get().dpToPix(2f)))
								.into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>(Dev.get().dpToPix(sizeDp), Dev.get().dpToPix(sizeDp)) {
									@Override
									public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, GlideAnimation transition) {
										bitmap = Bitmap.createScaledBitmap(((GlideBitmapDrawable)resource).getBitmap(), Math.round(Dev.get().dpToPix(sizeDp)), Math.round(Dev.get().dpToPix(sizeDp)), false);
										FriendMarker.this.invalidate(true);
									}
								});
                    }
                });
			}
			return null;
		}

		@Override
		public boolean getCollision() {
			return false;
		}
	}
}
