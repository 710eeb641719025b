/*
 * Runs a two-stage link search and shows either the results or, when there are none, a tappable
 * list of facility categories. A search event cancels any running requests, then sends a
 * facility-name suggestion request whose success handler sends a second, filtered content search.
 * Both stages collect into one list and end by posting a result event. That event is handled on
 * the main thread, where the fragment swaps in the new links, toggles the list, empty-state text
 * and progress bar, and refreshes the adapter. The adapter reads the fragment's links, facilities
 * and query fields directly: a null or empty links list makes it render facilities, otherwise it
 * renders links. onViewCreated must have bound the views before a search or result event arrives,
 * since both handlers touch them without null checks.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.LinkSearchRequest;
import com.valrorio.appviewer.utils.filter.ListFilter;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends BaseFragment {
		
	/**
	 * One adapter instance holds no data of its own; it reads links, facilities and query from the
	 * fragment on every count and bind.
	 */
	private SearchAdapter adapter = new SearchAdapter();
	private RecyclerView resultList;
	private TextView noResultsText;
	private ProgressBar progressBar;
	
	private LinkSearchRequest searchRequest;
	private LinkSearchRequest suggestionRequest;
	/**
	 * The rows currently shown: null or empty means the adapter falls back to the facility map.
	 */
	private List<Link> links;
	/**
	 * Facility rows keyed by display name; the LinkedHashMap keeps insertion order, so the
	 * optional tags entry stays first and positions agree between getItemCount and
	 * onBindViewHolder.
	 */
	private LinkedHashMap<String, Facility> facilities;
	/**
	 * Trimmed text of the latest search, kept for the no-results message and for the analytics ids
	 * built on click.
	 */
	private String query;
	
	/**
	 * Carries a finished search from the request callbacks to the main-thread handler; a null or
	 * empty list means no results for a non-empty query and the default rows for an empty one.
	 */
	private static class SearchResultEvent extends BaseEvent {

		List<Link> links;
		String query;

		SearchResultEvent(List<Link> links, String query) {
			this.links = links;
			this.query = query;
		}

		static SearchResultEvent create(List<Link> links, String query) {
			return new SearchResultEvent(links, query);
		}
	}
	
	public SearchFragment() {
		super();
	}
	
	@Override
	protected boolean isSearchable() {
		return true;
	}
		
	@Override
	protected ChangeToolbarEvent createToolbarEvent() {
		return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	/**
	 * Runs on the main thread because the request callbacks that post this event may not. An empty
	 * result is replaced by the default links; the no-results text shows only when a query was
	 * given, e.g. query "lab" with no hits hides the list and shows the message with "lab", while
	 * an empty query shows the list.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshUIEvent(SearchResultEvent event) {
		progressBar.setVisibility(View.GONE);
        links = event.links;
		if (links == null || links.isEmpty()) {
			links = ListFilter.getDefaultLinks();
			if (!Strings.isNullOrEmpty(event.query)) {
				resultList.setVisibility(View.GONE);
			noResultsText.setText(getString(R.string.search_locations_no_results_admin, event.query));
			noResultsText.setVisibility(View.VISIBLE);
			} else {
				resultList.setVisibility(View.VISIBLE);
				noResultsText.setVisibility(View.GONE);
			}
		} else {
			resultList.setVisibility(View.VISIBLE);
			noResultsText.setVisibility(View.GONE);
		}
        adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showMessage(getString(R.string.search));
		MeridianAnalytics.screen("search");

		// Rebuilt on every resume; a later facility whose name equals an earlier key replaces that
		// entry's value but keeps its position.
		facilities = new LinkedHashMap<>();
		// The extra tags entry is typed ASSET, which is how onBindViewHolder tells it apart and
		// posts Link.forTags() instead of a facility link.
		if (Sku.getShared().showTags()) {
			Facility tags = new Facility();
			tags.setType(Facility.Type.ASSET);
			// Stored as a color value, like the colors of the app's facilities.
			tags.setColor(ContextCompat.getColor(getContext(), R.color.appviewer_text_grey_dark));
			facilities.put(getString(R.string.tags), tags);
		}

		List<Facility> f = MeridianApplication.getCurrentApp().getFacilities();
		if (f != null && !f.isEmpty()) {
			for (Facility fac: f) {
				facilities.put(fac.getName(), fac);
			}
		}
		// Refresh so the facility rows reflect the rebuilt map when no links are showing.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Has no thread mode, so it runs on the posting thread; the trim makes whitespace-only input
	 * count as empty.
	 */
	@Subscribe
	public void onSearchEvent(SearchEvent event) {
		query = event.getQuery().trim();
		// Cancel both stages of any earlier search so only this query's requests stay running.
		if (suggestionRequest != null) {
			suggestionRequest.cancel();
		}
		if (searchRequest != null) {
			searchRequest.cancel();
		}
		// An empty query skips the network and posts a null list, which the handler turns into the
		// default rows with no message.
		if (Strings.isNullOrEmpty(query)) {
			SearchResultEvent.create(null, query).post();
			return;
		}
		// Stage one asks only for facility name suggestions; its success handler starts stage two,
		// so the two requests run in sequence, never together.
		suggestionRequest = new LinkSearchRequest.Builder().setAppKey(MeridianApplication.getEditorKey())
								 .setQuery("type_name_suggestions:" + query)
								 .setSuggestions(true)
								 .addParam("is_facility", true)
								 .setContext(getContext())
								 .setListener(new MeridianRequest.Listener() {
							// Accumulator shared by both stages; it shadows the fragment's links
							// field and is created once per suggestion request, so results from
							// different searches don't mix.
							List<Link> links = new ArrayList<>();

									@Override
									public void onResponse(Object response) {
										// Suggestion links take the facility name as their title
										// so the row shows the facility.
										List<Link> suggestionLinks = (List<Link>) response;
										for (Link l : suggestionLinks) {
											l.setTitle(l.getFacilityName());
										}
										links.addAll(suggestionLinks);

										// Stage two limits the query to placemarks, pages, events,
										// non-control asset beacons and beacon tags, capped at 50
										// results; its hits are appended after the suggestions.
										searchRequest = new LinkSearchRequest.Builder().setAppKey(MeridianApplication.getEditorKey())
												.setQuery(query + " AND (kind:placemark OR kind:page OR kind:event OR (kind:assetbeacon AND NOT is_control_tag:true) OR kind:beacontag)")
												.setLimit(50)
												.setContext(getContext())
												.setListener(new MeridianRequest.Listener() {
													@Override
													public void onResponse(Object response) {
														List<Link> l = (List<Link>) response;
														for (Link link : l) {
															// Filter out any maps so they don't show up in search results.
															if (link.getKind() == Link.Kind.MAP) {
																continue;
															} else if (link.isDirections()) {
																// Filter out any directions links that don't have a title
																// or have the same title as the name of the place.
																if (Strings.isNullOrEmpty(link.getTitle()) || link.getTitle().equals(link.getFacilityName())) {
																	continue;
																}
															}
															links.add(link);
														}
														// Posting the whole accumulator puts suggestions
														// first, e.g. 2 suggestions and 5 kept hits give 7
														// rows.
														SearchResultEvent.create(links, query).post();
													}
												})
												.setErrorListener(new MeridianRequest.ErrorListener() {
									@Override
									public void onError(Throwable error) {
										logger.error("Error", error);
										// A failed second stage still shows whatever suggestions
										// were collected.
										SearchResultEvent.create(links, query).post();
									}
								}).build();
										searchRequest.sendRequest();
									}

								 })
								 .setErrorListener(new MeridianRequest.ErrorListener() {
									 
									 @Override
									 public void onError(Throwable error) {
										 logger.error("Error", error);
										// A failed first stage posts null, which gives the same
										// view as no results.
										SearchResultEvent.create(null, query).post();
									 }
								 })
								 .build();
		// Hide list and message and show the spinner until the result event hides it again.
		resultList.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		suggestionRequest.sendRequest();
	}
	
	@SuppressLint("ClickableViewAccessibility")
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		progressBar = view.findViewById(R.id.fs_progress);
		noResultsText = view.findViewById(R.id.fs_no_results_text);
		resultList = view.findViewById(R.id.fs_list);

		resultList.setLayoutManager(new LinearLayoutManager(view.getContext()));
		resultList.setAdapter(adapter);

		// Hides the soft keyboard on any touch of the list; returning false lets scrolling and
		// item clicks proceed as usual.
		resultList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager in = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (in != null) {
                    in.hideSoftInputFromWindow(resultList.getWindowToken(), 0);
                }
				return false;
			}
		});
	}

	/**
	 * Cancels both search stages as well as whatever the base class cancels.
	 */
	@Override
	protected void cancelPendingRequests() {
		super.cancelPendingRequests();
		if (suggestionRequest != null) {
			suggestionRequest.cancel();
		}
		if (searchRequest != null) {
			searchRequest.cancel();
		}
	}
	
	/**
	 * Shows one of two row kinds depending on the fragment's links: facility category rows from
	 * the map, or link rows with icons chosen by kind.
	 */
	class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
		
		// Find the color for the facility that matches the same name of the facility type
		// and return its color.
		int getFacilityColor(Facility.Type facType) {

			// Types are matched by enum name; the first facility of that type wins, and the grey
			// text color is used when none matches or the app has no facilities.
			List<Facility> facilities = MeridianApplication.getCurrentApp().getFacilities();
			if (facilities != null && !facilities.isEmpty()) {
				for (Facility f : facilities) {
					if (f.getType().name().equals(facType.name())) {
						return f.getColor();
					}
				}
			}

			return ContextCompat.getColor(getContext(), R.color.appviewer_text_grey_dark);
		}
		
		@Override
		public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		    RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_list_item, parent, false);

			SearchViewHolder vh = new SearchViewHolder(v);
			return vh;
		}
		
		@Override
		public void onBindViewHolder(SearchViewHolder holder, int position) {

			// Facility mode: the position indexes both the key list and the value list, which line
			// up because a LinkedHashMap iterates keys and values in the same order.
			if (links == null || links.size() == 0) {
				List<String> keys = new ArrayList<>(facilities.keySet());
				final String facilityName = keys.get(position);
				final Facility facility = new ArrayList<>(facilities.values()).get(position);
				final Facility.Type facilityType = facility.getType();

				holder.titleText.setTextColor(Color.BLACK);
				holder.titleText.setText(facilityName);
				// The plain icon is hidden and the facility glyph on a colored background takes
				// its place; directions never apply to these rows.
				holder.icon.setVisibility(View.INVISIBLE);
				holder.iconContainer.setVisibility(View.VISIBLE);
				holder.directionsIcon.setVisibility(View.GONE);

				// Only a positive resource id sets the glyph text and background color.
				int facTypeId = facilityType.getIconResource(getActivity());
				if (facTypeId > 0) {
					String ttLabel = getString(facTypeId);
					holder.facilityIcon.setText(ttLabel);
					DrawableUtils.setBackgroundColor(holder.iconBackground, facility.getColor(), 0xff);
				}

				// The ASSET entry is the tags row from onResume; any other type opens that
				// facility by name.
				if (facilityType.equals(Facility.Type.ASSET)) {
					holder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            LinkEvent.create(Link.forTags()).post();
						}
					});
				} else {
					holder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Link l = Link.forFacility(null, facilityType, facilityName);
                            LinkEvent.create(l).post();
						}
					});
				}
			} else {
				// Link mode starts with the plain icon shown; placemarks with a known facility
				// type switch to the glyph below.
				final Link link = links.get(position);
				holder.icon.setVisibility(View.VISIBLE);
				holder.iconContainer.setVisibility(View.INVISIBLE);

				if (link.getKind() == Link.Kind.PAGE || link.getKind() == Link.Kind.FEATUREDPAGE) {
					holder.icon.setImageResource(R.drawable.ic_page);
				} else if (link.getKind() == Link.Kind.PLACEMARK) {
					holder.icon.setImageResource(R.drawable.ic_placemark);
					Facility.Type facType = link.getFacilityType();
					if (facType != Facility.Type.GENERIC) {
						int facTypeId = facType.getIconResource(getActivity());
						if (facTypeId > 0) {
							String ttLabel = getString(facTypeId);
							holder.facilityIcon.setText(ttLabel);
							holder.iconContainer.setVisibility(View.VISIBLE);
							holder.icon.setVisibility(View.INVISIBLE);

							// -1 marks a link without its own color, so the color of the first app
							// facility of the same type is used.
							if (link.getColor() != -1) {
								DrawableUtils.setBackgroundColor(holder.iconBackground, link.getColor(), 0xff);
							} else {
								DrawableUtils.setBackgroundColor(holder.iconBackground, getFacilityColor(facType), 0xff);
							}
						}
					}
				} else if (link.getKind() == Link.Kind.EVENT) {
					holder.icon.setImageResource(R.drawable.ic_event);
				} else if (link.getKind() == Link.Kind.ASSETBEACON) {
					holder.icon.setImageResource(R.drawable.ic_tag);
				} else if (link.getKind() == Link.Kind.BEACONTAG) {
					holder.icon.setImageResource(R.drawable.ic_tag_label);
				}
				DrawableUtils.tint(holder.icon, MeridianApplication.getCurrentApp().getColors().getPrimaryColor());


				String title = link.getTitle();


				// A directions link with a destination shows the directions icon and, when a
				// facility name is present, is titled as the nearest of that facility.
				if (link.isDirections() && !Strings.isNullOrEmpty(link.getDestination())) {
					holder.directionsIcon.setVisibility(View.VISIBLE);
					DrawableUtils.tint(holder.directionsIcon, MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
					if (!Strings.isNullOrEmpty(link.getFacilityName())) {
						title = getString(R.string.amenities_nearest, link.getFacilityName());
					}
				} else {
					holder.directionsIcon.setVisibility(View.INVISIBLE);
				}
				holder.titleText.setText(title);


				holder.titleText.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
				holder.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The analytics id combines query and title, e.g. query "cafe" and title
						// "Lobby" give "search/cafe - Lobby"; without a title it is just
						// "search/cafe".
						String screenId = query;
						if (!Strings.isNullOrEmpty(link.getTitle())) {
							screenId = query + " - " + link.getTitle();
						}
						MeridianAnalytics.screen("search/" + screenId);

						LinkEvent event;
						// Directions links open the facility-type view rather than the link
						// itself; other links animate from the tapped row.
						if (!Strings.isNullOrEmpty(link.getDestination()) && link.isDirections()) {
							event = LinkEvent.create(Link.forFacilityType(link.getFacilityType()));
						} else {
							event = LinkEvent.create(link).withAnimation().fromView(v);
						}
						event.post();
					}
				});
			}
		}
		
		@Override
		public int getItemCount() {
			// The count mirrors onBindViewHolder's choice: with no links and 4 facilities it is 4
			// rows, otherwise it is the number of links.
			int count = 0;
			if (facilities != null) {
				count = facilities.size();
			}
			return (links == null || links.size() == 0) ? count : links.size();
		}
		
		/**
		 * Holds the row's views, looked up once per inflated row so binding doesn't search the
		 * layout again.
		 */
		public class SearchViewHolder extends RecyclerView.ViewHolder {
			ImageView icon;
			RelativeLayout container;
			TextView titleText;
			ImageView directionsIcon;
			RelativeLayout iconContainer;
			ImageView iconBackground;
			IconView facilityIcon;
			
			public SearchViewHolder(RelativeLayout v) {
				super(v);
				container = v;
				icon = v.findViewById(R.id.fs_li_icon);
				titleText = v.findViewById(R.id.fs_li_link_title);
				directionsIcon = v.findViewById(R.id.fs_li_directions_icon);
				iconContainer = v.findViewById(R.id.fs_icon_container);
				iconBackground = v.findViewById(R.id.fs_icon_background);
				facilityIcon = v.findViewById(R.id.fs_facility_icon);
			}
		}
		
	}
}
