/*
 * Lists the locations a user can open, with an optional recently saved location at the top and a
 * logout row at the bottom, and filters that list by location name as the user types in the
 * toolbar search. Typing stores the query and posts a SearchEvent; onSearchEvent rebuilds
 * searchResults from the application's app list and refreshes the adapter. The adapter reads
 * searchQuery and searchResults straight from the activity to decide row count and row types.
 * getItemViewType and onBindViewHolder depend on hasCurrentLocation, which only getItemCount sets.
 * Tapping a location posts an AppOpener while a progress dialog shows, and logging out or starting
 * offline posts a SessionEvent.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.SearchEvent;
import com.valrorio.appviewer.events.SessionEvent;
import com.valrorio.appviewer.utils.ConnectivityHelper;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.filter.ListFilter;
import com.valrorio.appviewer.utils.glide.CircleTransform;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.Subscribe;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.List;

public class StartupShowLocationsActivity extends BaseAppCompatActivity {

    Toolbar toolbar;
    MenuItem searchMenuItem;
    SearchView searchView;

    RecyclerView locationList;
    LocationsAdapter adapter;

    /**
     * Current search text; null or empty means the adapter shows the full app list plus the logout
     * row, otherwise only searchResults.
     */
    String searchQuery;
    /**
     * Locations whose name matches the query; onSearchEvent replaces it with a new filtered list,
     * or clears it when the query is blank.
     */
    List<AppItem> searchResults = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_show_locations);

        toolbar = findViewById(R.id.ssl_toolbar);
        setSupportActionBar(toolbar);
        if(toolbar != null) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.wl_color_primary));
        }

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.locations));
        }

        int color;
        // With a custom theme, below Android M the primary dark color is darkened by a factor of
        // 0.9, and from M on the status_bar_color resource is used; without a custom theme a fixed
        // red is used.
        if(WhitelabelPrefsManager.getInstance().isCustomThemeEnabled()) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                color = DrawableUtils.darken(ContextCompat.getColor(this, R.color.wl_color_primary_dark), .9f);
            } else {
                color = ContextCompat.getColor(this, R.color.status_bar_color);
            }
        } else {
            color = ContextCompat.getColor(this, R.color.md_red_500);
        }

        DrawableUtils.setStatusBarColor(this, color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_show_locations, menu);

        // The search item is expected in the inflated menu, and its action view is the SearchView
        // styled below.
        searchMenuItem = menu.findItem(R.id.action_search_apps);

        searchView = (SearchView) searchMenuItem.getActionView();
        if(searchView!= null) {
            // The SearchView's inner text field and buttons are looked up by the support library's
            // ids so their text can be recolored and their icons replaced and tinted.
            SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(com.valrorio.meridian.R.id.search_src_text);
            searchAutoComplete.setTextColor(ContextCompat.getColor(this, R.color.appviewer_text_grey_dark));
            searchAutoComplete.setHintTextColor(ContextCompat.getColor(this, R.color.appviewer_text_grey_dark));

            ImageView searchButton = searchView.findViewById(com.valrorio.meridian.R.id.search_button);
            searchButton.setImageResource(R.drawable.ic_search);
            DrawableUtils.tint(searchButton, ContextCompat.getColor(this, R.color.wl_color_primary));

            ImageView closeButton = searchView.findViewById(com.valrorio.meridian.R.id.search_close_btn);
            closeButton.setImageResource(R.drawable.ic_close);
            DrawableUtils.tint(closeButton, ContextCompat.getColor(this, R.color.wl_color_primary));

            // Setting the max width to the screen width lets the expanded search field span the
            // toolbar instead of stopping at its default width cap.
            searchView.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens on every text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // The query is stored here as well as posted, because the adapter reads
                    // searchQuery directly when counting and binding rows.
                    searchQuery = s;
                    SearchEvent.create(s).post();
                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        if(searchView != null) {
            // Detaching the listener stops further SearchEvents from being posted while the
            // activity is torn down.
            searchView.setOnQueryTextListener(null);
        }

        // When the application supplies a LeakCanary RefWatcher, the destroyed activity is watched
        // so it is reported if it is not garbage collected.
        com.squareup.leakcanary.RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if(refWatcher != null) refWatcher.watch(this);

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The list is set up here, after setContentView in onCreate has built the layout.
        locationList = findViewById(R.id.ssl_list);
        // Changes to the rows do not change the RecyclerView's own size, so it can skip relaying
        // out its bounds when items change.
        locationList.setHasFixedSize(true);
        locationList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new LocationsAdapter();
        locationList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // Reports this screen to analytics under the name organization each time it resumes.
        MeridianAnalytics.screen("organization");
        super.onResume();
    }

    @Subscribe
    public void onSearchEvent(final SearchEvent event) {
        // A blank or whitespace-only query clears the results and nulls searchQuery, which returns
        // the adapter to the full list. Otherwise matching is a case-insensitive substring test on
        // the location name: query lab keeps Main Lab, because MAIN LAB contains LAB.
        if(Strings.isNullOrEmpty(event.getQuery().trim())) {
            searchResults.clear();
            searchQuery = null;
        } else {
            searchResults = ListFilter.filter(MeridianApplication.getApps(), new ListFilter.Predicate<AppItem>() {
                @Override
                public boolean matches(AppItem appItem) {
                    return appItem.getLocationInfo().getName().toUpperCase().contains(event.getQuery().toUpperCase());
                }
            });
        }
        // The whole list is refreshed because both the row count and the row types change with the
        // query.
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // If there is no connection when the screen starts, a SessionEvent is posted straight
        // away.
        if(!ConnectivityHelper.isConnected(this)) {
            SessionEvent.create().post();
        }
    }

    /**
     * Without a query, and when a saved location matches the default app key, rows run: header,
     * saved location, header, every app, then logout. With a query the logout row is dropped and
     * only searchResults follow the optional three leading rows.
     */
    private class LocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private static final int TYPE_LOCATION = 0;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_LOGOUT = 2;

        /**
         * Set only by getItemCount and read by getItemViewType and onBindViewHolder, so those rely
         * on getItemCount having run against the current data.
         */
        private boolean hasCurrentLocation = false;

        @Override
        public int getItemCount() {
            int itemCount = 0;
            AppItem savedApp = MeridianApplication.getSavedApp();
            // The top section appears only when a saved app exists, has a location, and that
            // location's key equals the default app key.
            if(savedApp != null && savedApp.getLocation() != null && savedApp.getLocation().getKey().equals(MeridianApplication.getDefaultAppKey())){
                hasCurrentLocation = true;
                itemCount += 3; // header + saved location + header
            } else {
                hasCurrentLocation = false;
            }

            // For example, a saved location plus 5 apps gives 3 + 5 + 1 (logout) = 9 rows.
            List<AppItem> apps;
            if(Strings.isNullOrEmpty(searchQuery)) {
                itemCount += 1; // logout
                apps = MeridianApplication.getApps();
            } else {
                apps = searchResults;
            }

            return itemCount + apps.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With a saved location, 5 apps and no query: positions 0 and 2 are headers and 1 is
            // the saved location. Positions 3 to 7 shift to 0 to 4 and are locations, and 8 shifts
            // to 5, which is not below 5, so it is logout.
            if(hasCurrentLocation) {
                if(position == 0) return TYPE_HEADER;
                if(position == 2) return TYPE_HEADER;
                if(position == 1) return TYPE_LOCATION;
                position -= 3;
            }
            // In search mode every remaining row is a location, because getItemCount counts no
            // logout row then.
            if(!Strings.isNullOrEmpty(searchQuery)) return TYPE_LOCATION;

            if(position < MeridianApplication.getApps().size()) {
                return TYPE_LOCATION;
            } else {
                return TYPE_LOGOUT;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if(type == TYPE_LOCATION) {

                AppItem app;
                // The saved-location row binds the saved app itself rather than an index into a
                // list.
                if(hasCurrentLocation && position == 1) {
                    app = MeridianApplication.getSavedApp();
                } else {
                    if(hasCurrentLocation) {
                        // Same three-row shift as in getItemViewType, so position 3 maps to list
                        // index 0.
                        position -= 3;
                    }

                    List<AppItem> apps;
                    if(!Strings.isNullOrEmpty(searchQuery)) {
                        // A position past the end of searchResults yields no app, and the early
                        // return below leaves that row unbound.
                        if(position >= searchResults.size()) {
                            app = null;
                        } else {
                            apps = searchResults;
                            app = apps.get(position);
                        }
                    } else {
                        apps = MeridianApplication.getApps();
                        app = apps.get(position);
                    }
                }
                final LocationViewHolder locationHolder = (LocationViewHolder) holder;

                if(app == null) {
                    return;
                }

                ((GradientDrawable)locationHolder.iconView.getBackground()).setColor(app.getColors().getBackgroundColor());

                // Glide loads the app image with the application context, crops it to a circle
                // using Glide's bitmap pool and skips the fade-in animation.
                Glide.with(locationHolder.iconView.getContext().getApplicationContext())
                        .load(app.getColors().getImageUrl())
                        .bitmapTransform(new CircleTransform(Glide.get(locationHolder.iconView.getContext()).getBitmapPool()))
                        .dontAnimate()
                        .into(locationHolder.iconView);

                locationHolder.nameView.setText(app.getLocationInfo().getName());

                // A final copy lets the click listener capture this row's app.
                final AppItem item = app;
                locationHolder.rippleView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // The progress dialog stays up until the AppOpener callback reports
                        // success or error.
                        final ProgressDialog dialog = DialogUtils.createProgressDialog(StartupShowLocationsActivity.this, getString(R.string.loading_location));
                        dialog.show();

                        AppOpener.AppOpenCallback appOpenCallback = new AppOpener.AppOpenCallback() {
                            @Override
                            public void onSuccess() {
                                if(dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onError() {
                                // The error alert appears only if the progress dialog was still
                                // showing, so a dialog that was already dismissed suppresses it.
                                if(dialog.isShowing()) {
                                    dialog.dismiss();
                                    DialogUtils.createAlertDialog(locationHolder.rippleView.getContext(), getString(R.string.wl_error), getString(R.string.loading_location_error)).show();
                                }
                            }
                        };

                        AppOpener openerEvent;
                        // When the activity was started with intent data, that URI is forwarded to
                        // the AppOpener together with the chosen location's key.
                        if(getIntent() != null && getIntent().getData() != null) {
                            openerEvent = AppOpener.forApp(item.getLocationInfo().getKey(), appOpenCallback)
                                    .withUri(getIntent().getData());
                        } else {
                            openerEvent = AppOpener.forApp(item.getLocationInfo().getKey(), appOpenCallback);
                        }

                        openerEvent.post();
                    }
                });
            } else if (type == TYPE_LOGOUT) {
                // Logout reuses the location row layout, replacing the icon with a tinted logout
                // drawable on a white background.
                final LocationViewHolder logoutHolder = (LocationViewHolder) holder;

                logoutHolder.iconView.setImageDrawable(ContextCompat.getDrawable(StartupShowLocationsActivity.this, R.drawable.ic_logout));
                logoutHolder.iconView.setBackgroundColor(Color.WHITE);
                DrawableUtils.tint(logoutHolder.iconView, ContextCompat.getColor(StartupShowLocationsActivity.this, R.color.appviewer_text_grey_light));
                logoutHolder.nameView.setText(getString(R.string.logout));

                logoutHolder.rippleView.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        // Closes this screen and then posts a SessionEvent.
                        StartupShowLocationsActivity.this.finish();
                        SessionEvent.create().post();
                    }
                });

            } else if (type == TYPE_HEADER) {
                final HeaderViewHolder orgNameHolder = (HeaderViewHolder) holder;

                // Position 0 is the Recent header. The only other header, at position 2, shows the
                // saved location's name, or the Locations label if the saved app has no location.
                if(position == 0) {
                    orgNameHolder.titleView.setText(getString(R.string.recent).toUpperCase());
                } else {
                    AppItem app = MeridianApplication.getSavedApp();
                    if(app != null && app.getLocation() != null) {
                        orgNameHolder.titleView.setText(app.getLocation().getName().toUpperCase());
                    } else {
                        orgNameHolder.titleView.setText(getString(R.string.locations).toUpperCase());
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Headers get their own layout; location and logout rows share the item layout and
            // LocationViewHolder.
            if(viewType == TYPE_HEADER) {
               return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_header, parent, false));
            }

            return new LocationViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_item, parent, false));
        }

        class LocationViewHolder extends RecyclerView.ViewHolder {
            ImageView iconView;
            TextView nameView;
            RippleView rippleView;

            LocationViewHolder(View itemView) {
                super(itemView);
                // The item layout's root must be a RippleView, since row click listeners are
                // attached to it.
                this.rippleView = (RippleView) itemView;
                iconView = itemView.findViewById(R.id.ssl_location_icon);
                nameView = itemView.findViewById(R.id.ssl_location_name);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            HeaderViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.ssl_header);
            }
        }

    }
}
