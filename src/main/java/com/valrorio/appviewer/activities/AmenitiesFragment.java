/*
 * Shows an amenities list in a RecyclerView, in one of two modes picked on each resume from the
 * fragment arguments. With no category it lists the app's facilities by name. With a category it
 * sends a paged placemark request whose listener turns every page into an AmenitiesUpdateEvent,
 * and the main-thread subscriber swaps in a new PlacemarkAdapter holding all placemarks loaded so
 * far. Row clicks in either adapter post a LinkEvent instead of navigating directly. The request
 * is kept in a field so resetState can cancel it when the fragment detaches.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.appviewer.requests.PlacemarkRequestBuilder;
import com.valrorio.appviewer.utils.filter.ListFilter;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AmenitiesFragment extends BaseFragment {

    /**
     * Read from the arguments in onResume; picks which facility supplies the title, type and color
     * for category results.
     */
    Facility.Type facilityType;
    String category;

    /**
     * Only set when a category was given; resetState cancels it when present.
     */
    PlacemarkRequestBuilder request;

    /**
     * Assigned in onCreateView, so onResume and onUpdateUIEvent rely on the view having been
     * created before they run.
     */
    RecyclerView recyclerView;

    /**
     * Stores the type and category under the keys "type" and "category" that onResume reads back.
     * A freshly constructed fragment normally has no arguments, so a new Bundle is made. A null
     * category is allowed and leads onResume to the facility-list mode.
     */
    public static AmenitiesFragment newInstance(Facility.Type type, String category) {
        AmenitiesFragment fragment = new AmenitiesFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable("type", type);
        args.putString("category", category);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ChangeToolbarEvent createToolbarEvent() {
        // A solid toolbar style, posted by BaseFragment.onResume.
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_amenities, container, false);
        recyclerView = v.findViewById(R.id.fa_amenities);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are read again on every resume, so the mode follows whatever arguments the
        // fragment holds at that moment.
        facilityType = (getArguments() != null) ? (Facility.Type) getArguments().getSerializable("type") : null;
        category = (getArguments() != null) ? getArguments().getString("category") : null;
        // A null or empty category means the top-level list: one row per facility name, with no
        // network request.
        if (Strings.isNullOrEmpty(category)) {
            showMessage(getString(R.string.amenities));
            recyclerView.setAdapter(new FacilityAdapter(MeridianApplication.getCurrentApp().getFacilities()));
            MeridianAnalytics.screen("facilities");
        } else {
            // Collects every page of this request only; each resume creates a new list, so results
            // start empty again.
            final List<WhitelabelPlacemark> loaded = new ArrayList<>();
            request = new PlacemarkRequestBuilder.Builder()
                    .setEditorKey(MeridianApplication.getEditorKey())
                    .setCategory(category)
                    .setContext(getContext())
                    .setListener(new MeridianRequest.PageListener() {
                        // Each page becomes an event, and the adapter is replaced in
                        // onUpdateUIEvent on the main thread. Title, type and color come from the
                        // first facility whose type matches facilityType (the type as its value,
                        // like a placemark's); with no match they stay null.
                        public void onPage(List<WhitelabelPlacemark> placemarkList) {
                            AmenitiesUpdateEvent event = new AmenitiesUpdateEvent();
                            // The event gets a copy, so a later page appended to loaded does not
                            // change the list an adapter already holds. Example: pages of 20 and
                            // then 5 placemarks give events with 20 and then 25.
                            loaded.addAll(placemarkList);
                            event.placemarks = new ArrayList<>(loaded);
                            for (Facility facility : MeridianApplication.getCurrentApp().getFacilities()) {
                                if (facility.getType() == facilityType) {
                                    event.title = facility.getName();
                                    event.type = facility.getType().name();
                                    event.color = facility.getColor();
                                    break;
                                }
                            }
                            // Sent once per page, not once per request.
                            MeridianAnalytics.screen("facilities/" + category);
                            event.post();
                        }

                        @Override
                        public void onComplete() {
                            logger.debug("complete");
                        }

                        @Override
                        public void onResponse(Object response) {
                            // A response is cast to a list and takes the same path as a page.
                            onPage((List) response);
                        }
                    })
                    .setErrorListener(new MeridianRequest.ErrorListener() {
                        @Override
                        public void onError(Throwable error) {
                            logger.debug("Error loading amenities", error);
                            // The error can arrive after the fragment has left its activity; then
                            // no dialog is shown and the error is only logged.
                            if (getActivity() != null) {
                                DialogUtils.createAlertDialog(getActivity(), getString(R.string.wl_error), getString(R.string.wl_error_generic)).show();
                            }
                        }
                    })
                    .build();
            request.sendRequest();
        }
    }

    /**
     * Runs on the main thread whatever thread posted the event. Every page replaces the whole
     * adapter with the placemarks of all pages so far.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUIEvent(AmenitiesUpdateEvent event) {
        // The title is the matching facility's name, or null when no facility matched
        // facilityType.
        showMessage(event.title);
        recyclerView.setAdapter(new PlacemarkAdapter(recyclerView.getContext().getApplicationContext(), event.placemarks, event.title, event.type, event.color));
    }

    @Override
    protected void resetState() {
        // Null when the fragment only showed the facility list. Cancelling comes before super, so
        // the request is stopped before ClearStateEvent is posted.
        if (this.request != null) {
            request.cancel();
        }
        super.resetState();
    }

    /**
     * Carries one snapshot from the request listener to onUpdateUIEvent through the event bus.
     * Color is boxed so it can stay null when no facility matches.
     */
    private static class AmenitiesUpdateEvent extends BaseEvent {
        String title;
        String type;
        Integer color;
        List<WhitelabelPlacemark> placemarks;
    }

    /**
     * Lists header rows first, one per distinct placemark type name, each opening that whole
     * category, then the individual placemarks. Positions below typeNames.size() are headers; the
     * rest index into placemarks after subtracting that size.
     */
    class PlacemarkAdapter extends RecyclerView.Adapter {
        Context context;
        /**
         * typeNames, types and colors are parallel lists: index i in each describes header row i.
         */
        List<String> typeNames;
        List<String> types;
        List<Integer> colors;
        List<WhitelabelPlacemark> placemarks;

        PlacemarkAdapter(Context c, List<WhitelabelPlacemark> placemarks, String typeName, String type, Integer color) {
            this.context = c;
            this.placemarks = placemarks;
            types = ListFilter.newList();
            typeNames = ListFilter.newList();
            colors = ListFilter.newList();
            // With nothing loaded there is one header row built from the facility's title, type
            // and color, and placemarks stays null or empty.
            if (placemarks == null || placemarks.isEmpty()) { // just the link
                types.add(type);
                typeNames.add(typeName);
                colors.add(color);
            } else { // a specific placemark query
                List<WhitelabelPlacemark> filteredPlacemarks = ListFilter.newList();
                for (WhitelabelPlacemark placemark : placemarks) {
                    // Headers are deduplicated by type name, keeping the first placemark's type
                    // and color. Placemarks named exactly like their type are dropped from the
                    // item rows. Example: Restroom (type Restroom), Restroom 2 (type Restroom) and
                    // Cafe X (type Cafe) give headers Restroom and Cafe, items Restroom 2 and Cafe
                    // X, four rows in all.
                    if (!typeNames.contains(placemark.getTypeName())) {
                        types.add(placemark.getType());
                        typeNames.add(placemark.getTypeName());
                        colors.add(placemark.getColor());
                    }
                    if (!placemark.getName().equals(placemark.getTypeName())) {
                        filteredPlacemarks.add(placemark);
                    }
                }
                this.placemarks = filteredPlacemarks;
            }
        }

        public PlacemarkViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
            // The cast requires the root of fragment_amenities_list_item to be a RippleView.
            RippleView layout = (RippleView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_amenities_list_item, parent, false);
            return new PlacemarkViewHolder(layout);
        }

        public void bindItemViewHolder(final PlacemarkViewHolder holder, int position) {
            if (position < typeNames.size()) {
                // Header rows show a "nearest" text for the type name and a visible directions
                // icon tinted with the primary color.
                holder.nameView.setText(context.getString(R.string.amenities_nearest, typeNames.get(position)));
                holder.nameView.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
                holder.directionsIcon.setVisibility(View.VISIBLE);
                DrawableUtils.tint(holder.directionsIcon, MeridianApplication.getCurrentApp().getColors().getPrimaryColor());

                // The stored type string is mapped back to a Facility.Type. A non-positive icon
                // resource hides the whole icon container; otherwise the icon background takes the
                // header's color.
                Facility.Type facility = Facility.Type.fromValue(types.get(position));
                int icon = facility.getIconResource(getActivity());
                if (icon > 0) {
                    String iconCode = getString(icon);
                    holder.facilityIcon.setText(iconCode);
                    holder.iconContainer.setVisibility(View.VISIBLE);

                    DrawableUtils.tint((View) holder.iconBackground, colors.get(position));
                } else {
                    holder.iconContainer.setVisibility(View.GONE);
                }
                holder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder at click time, not captured when
                        // the row was bound.
                        LinkEvent.create(Link.forCategory(typeNames.get(holder.getAdapterPosition()), types.get(holder.getAdapterPosition()))).post();
                    }
                });
            } else {
                // Example: with two headers, position 3 shows placemarks.get(1).
                final WhitelabelPlacemark placemark = placemarks.get(position - typeNames.size());
                // name
                holder.nameView.setText(placemark.getName());
                holder.nameView.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());
                // icon
                holder.directionsIcon.setVisibility(View.INVISIBLE);
                Facility.Type type = placemark.getFacilityType();
                int icon = type.getIconResource(getActivity());

                if (icon > 0) {
                    String iconCode = getString(icon);
                    holder.facilityIcon.setText(iconCode);
                    holder.iconContainer.setVisibility(View.VISIBLE);
                    // Item rows tint with the placemark's own color, not the header's.
                    DrawableUtils.tint((View) holder.iconBackground, placemark.getColor());
                } else {
                    holder.iconContainer.setVisibility(View.GONE);
                }

                holder.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the single placemark by its name and key id.
                        LinkEvent.create(Link.forPlacemark(placemark.getName(), placemark.getKey().getId())).post();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // placemarks is null only when the constructor received null; then only the header
            // rows count.
            if (placemarks != null) {
                return placemarks.size() + typeNames.size();
            } else {
                return typeNames.size();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemViewHolder((PlacemarkViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            return createItemViewHolder(parent, itemType);
        }

        public class PlacemarkViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView directionsIcon;
            RelativeLayout iconContainer;
            ImageView iconBackground;
            IconView facilityIcon;
            RippleView rippleView;


            public PlacemarkViewHolder(RippleView layout) {
                super(layout);
                this.rippleView = layout;
                nameView = layout.findViewById(R.id.fa_amenity_name);
                iconContainer = layout.findViewById(R.id.fa_icon_container);
                iconBackground = layout.findViewById(R.id.fa_icon_background);
                facilityIcon = layout.findViewById(R.id.fa_facility_icon);
                directionsIcon = layout.findViewById(R.id.fa_directions_icon);
            }
        }
    }

    /**
     * Lists facilities by name for the no-category mode. Facilities are keyed by name in insertion
     * order, so two facilities sharing a name give one row with the later facility's type at the
     * earlier one's position.
     */
    static class FacilityAdapter extends RecyclerView.Adapter {

        LinkedHashMap<String, Facility.Type> facilityTypes = new LinkedHashMap<>();
        List<Facility> facilities;

        FacilityAdapter(List<Facility> facilities) {
            this.facilities = facilities;
            if (facilities != null) {
                for (Facility facility : facilities) {
                    facilityTypes.put(facility.getName(), facility.getType());
                }
            }
        }

        public FacilityViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_amenities_list_item, parent, false);
            return new FacilityViewHolder(layout);
        }

        public void bindItemViewHolder(final FacilityViewHolder holder, int position) {
            // Keys and values are copied in the same iteration order, so the same index in both
            // lists refers to the same entry.
            final String name = new ArrayList<>(facilityTypes.keySet()).get(position);
            final Facility.Type type = new ArrayList<>(facilityTypes.values()).get(position);

            // name
            holder.nameView.setText(name);
            holder.nameView.setTextColor(MeridianApplication.getCurrentApp().getColors().getPrimaryColor());

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Facility rows link by type and name, passing null for the first argument.
                    LinkEvent.create(Link.forFacility(null, type, name)).post();
                }
            });
        }

        @Override
        public int getItemCount() {
            if (facilityTypes != null) {
                return facilityTypes.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemViewHolder((FacilityViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            return createItemViewHolder(parent, itemType);
        }

        public class FacilityViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            RelativeLayout layout;

            public FacilityViewHolder(RelativeLayout layout) {
                super(layout);
                this.layout = layout;
                // Only the name view and the root are looked up; this adapter leaves the other
                // views of the shared item layout as inflated.
                nameView = layout.findViewById(R.id.fa_amenity_name);
            }
        }
    }
}
