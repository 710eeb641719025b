/*
 * Runs a two-page introduction (location, then Bluetooth) whose continue button first asks for
 * fine-location permission and then starts app setup. On the second page the button shows a
 * loading dialog and either opens the configured single app or looks for a position and requests
 * nearby apps. findLastKnownLocation, the GPS listener callbacks and a three-second fallback all
 * lead into onLocationFound, which runs searchNearbyApps. The search's completion decides whether
 * to open an app, list the locations or show an error. The launch intent's data URI is carried
 * along as a deep link, and the shared handler and location manager are cleared on destroy.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.api.requests.NearbyAppsRequest;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.CustomViewPager;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing LocationListener lets findLastKnownLocation register this activity for GPS updates,
 * which then arrive in onLocationChanged.
 */
public class MobilePrimingActivity extends AppCompatActivity implements LocationListener {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("MobilePrimingActivity");

    /**
     * Shared "no position" marker at 0,0; searchNearbyApps compares against it by reference, so
     * only this exact instance counts as having no real location.
     */
    private static final Location defaultLocation = new Location("gps");

    static {
        defaultLocation.setLongitude(0);
        defaultLocation.setLatitude(0);
    }

    private Button continueButton;
    private CustomViewPager viewPager;
    /**
     * Filled by buildPrimingPages, which must run before the adapter is built from this list.
     */
    private List<PrimingPage> primingPages = new ArrayList<>();
    private LinearLayout dotsContainer;
    private ImageView[] dotViews;
    private PrimingPagerAdapter pagerAdapter;
    /**
     * Set in setupPageDots from the adapter and bounds the dot loops in the page-change listener.
     */
    private int pageCount;
    /**
     * Holds the delayed fallback search, which searchNearbyApps and onDestroy both cancel.
     */
    private Handler handler = new Handler();
    private ProgressDialog loadingDialog;
    private LocationManager locationManager;
    /**
     * Deep link from the launch intent, reread from getIntent() in both openApp and
     * searchNearbyApps.
     */
    private Uri linkUri;

    /**
     * Unregistering first means a later GPS fix cannot start a second search; a null location is
     * passed on and replaced by defaultLocation.
     */
    private void onLocationFound(Location location) {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        searchNearbyApps(location);
    }

    private void openApp(EditorKey key) {
        AppOpener.AppOpenCallback callback = new AppOpener.AppOpenCallback() {
            @Override
            public void onOpenStarted() {
                //no-op
            }

            // Closes the loading dialog shown by the second page's continue button once the app
            // has been opened.
            @Override
            public void onOpenFinished() {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };
        linkUri = getIntent().getData();
        // Only links whose scheme matches the app's own url_scheme are forwarded; any other link
        // is logged and the app opens without a URI.
        if (linkUri != null && !linkUri.getScheme().equals(getString(R.string.url_scheme))) {
            logger.info("Trying to open a link with a wrong scheme (%s)", linkUri.getScheme());
            linkUri = null;
        }
        AppOpener.forApp(key, callback).withUri(linkUri).post();
    }

    private void searchNearbyApps(final Location location) {
        // Cancels the pending three-second fallback, so a search started by a real fix is not
        // followed by a second one with no location.
        handler.removeCallbacksAndMessages(null);
        linkUri = getIntent().getData();
        new NearbyAppsRequest()
                .setAppKey(MeridianApplication.getDefaultAppKey())
                .setContext(this)
                .setLocation(location != null ? location : defaultLocation)
                .setListener(new MeridianRequest.PageListener<List<AppItem>>() {
                    // The request may deliver results in several pages; they are collected here
                    // and only acted on in onComplete.
                    List<AppItem> apps = new ArrayList<>();

                    public void addApps(List<AppItem> apps) {
                        this.apps.addAll(apps);
                    }

                    @Override
                    public void onResponse(List<AppItem> response) {
                        addApps(response);
                    }

                    @Override
                    public void onComplete() {
                        // Store the found apps
                        MeridianApplication.clearApps();
                        // Holds the last stored app whose URL name or key id equals the link's
                        // host; a later match overwrites an earlier one.
                        EditorKey foundAppKey = null;
                        for (AppItem app : apps) {
                            MeridianApplication.addApp(app);
                            if (linkUri != null && (app.getLocationInfo().getUrlName().equals(linkUri.getHost())
                                    || app.getLocationInfo().getKey().getId().equals(linkUri.getHost()))) {
                                foundAppKey = app.getLocationInfo().getKey();
                            }
                        }
                        // Sharing links take priority. For example, host "meridian" and a path
                        // beginning "/sharing" give "meridian/sharing…", and the segment that
                        // UrlUtils returns after "locations" is opened directly unless it equals
                        // the current app id.
                        if (linkUri != null && (linkUri.getHost() + linkUri.getPath()).startsWith("meridian/sharing")) {
                            String locationId = UrlUtils.getSegmentAfter(linkUri.toString(), "locations");
                            if (
                                    locationId != null &&
                                            (MeridianApplication.getAppId() == null || !MeridianApplication.getAppId().equals(locationId))
                                    ) {
                                openApp(EditorKey.forApp(locationId));
                                return;
                            }
                        }
                        // Because && binds tighter than ||, the first app opens when there is a
                        // real location and at least one app, or when exactly one app came back.
                        // For example, defaultLocation with three apps shows the locations list,
                        // and with one app opens it.
                        if (foundAppKey != null) {
                            openApp(foundAppKey);
                        } else if (location != null && location != defaultLocation && apps.size() > 0 || (apps.size() == 1)) {
                            openApp(apps.get(0).getLocationInfo().getKey());
                        } else if (apps.size() == 0) {
                            showErrorDialog();
                        } else {
                            openLocationsActivity();
                        }
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        logger.warn("Error searching nearby apps", error);
                        // Skips the dialog when the activity is already finishing.
                        if (!isFinishing()) {
                            showErrorDialog();
                        }
                    }
                })
                .build()
                .sendRequest();
    }

    /**
     * Request code 201 is matched in onRequestPermissionsResult; if permission is already granted
     * the pager moves on directly, with no dialog and no analytics event.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 201);
        } else {
            viewPager.setCurrentItem(1, true);
        }
    }

    /**
     * With a custom theme, versions below M use a darkened primary-dark colour (factor 0.90) and
     * newer ones use status_bar_color; otherwise the fixed red is used.
     */
    private void applyStatusBarColor() {
        int statusBarColor;
        if (WhitelabelPrefsManager.getInstance().isCustomThemeEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                statusBarColor = DrawableUtils.darken(ContextCompat.getColor(this, R.color.wl_color_primary_dark), 0.90f);
            } else {
                statusBarColor = ContextCompat.getColor(this, R.color.status_bar_color);
            }
        } else {
            statusBarColor = ContextCompat.getColor(this, R.color.md_red_500);
        }
        DrawableUtils.setStatusBarColor(this, statusBarColor);
    }

    /**
     * Must follow loadingDialog.show(), because every path except the fatal-configuration branch
     * later dismisses that dialog.
     */
    private void startAppSetup() {
        if (MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            openApp(MeridianApplication.getEditorKey());
        } else if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // Without permission the search runs at once on defaultLocation, so an app is only
            // opened automatically when exactly one comes back or a deep link matches.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                searchNearbyApps(defaultLocation);
            } else {
                findLastKnownLocation();
            }
        } else {
            // neither ORG_ID nor APP_ID were found
            logger.fatal("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    /**
     * Tries the last GPS fix, then the last network fix, accepting an accuracy from 0 up to but
     * not including 10000 m; a 12000 m fix is rejected. If neither is usable, it listens for GPS
     * and schedules a search without location after three seconds.
     */
    private void findLastKnownLocation() {
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation;
            if (locationManager != null) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation != null && (lastKnownLocation.getAccuracy() >= 0 && lastKnownLocation.getAccuracy() < 10000)) {
                    //continue using this location
                    onLocationFound(lastKnownLocation);
                    return;
                }
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastKnownLocation != null && (lastKnownLocation.getAccuracy() >= 0 && lastKnownLocation.getAccuracy() < 10000)) {
                    //continue using this location
                    onLocationFound(lastKnownLocation);
                    return;
                }
                if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
                    // Zero minimum time and distance ask for every update; the first accurate one
                    // stops updates through onLocationFound.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this);
                }
            }
            //no usable last location, request nearby apps without location after a delay
            handler.postDelayed(new Runnable() {
                // The fallback runs even when no location manager was obtained, but only searches
                // if fine-location permission is still granted when it fires.
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(MobilePrimingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        onLocationFound(null);
                    }
                }
            }, 3000);
        } catch (SecurityException e) {
            // Raised by the location calls if permission is missing; it is logged, and no search
            // or fallback follows.
            logger.error("Got unexpected security exception", e);
        }
    }

    /**
     * Closes the loading dialog, then starts the locations screen with the same deep-link data and
     * finishes this activity. The target class is looked up by name; if it is not found, the stack
     * trace is printed and this activity stays open.
     */
    private void openLocationsActivity() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        try {
            Intent intent = new Intent(this, Class.forName("com.valrorio.appviewer.activities.StartupShowLocationsActivity"));
            if (getIntent() != null) {
                intent.setData(getIntent().getData());
            }
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showErrorDialog() {
        // Cannot be cancelled, so OK is the only way out, and it also finishes the activity.
        new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.wl_error)).setMessage(getString(R.string.whitelabel_error_loading_locations))
                .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Needs pagerAdapter to be set and to report at least one page, since the first dot is marked
     * selected to match the pager's starting item 0.
     */
    private void setupPageDots() {
        pageCount = pagerAdapter.getCount();
        dotViews = new ImageView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new ImageView(this);
            dotViews[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.non_selected_item_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(6, 0, 6, 0);
            dotsContainer.addView(dotViews[i], params);
        }
        dotViews[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selected_item_dot));
    }

    /**
     * The three arrays are read at the same index and the loop runs to resImages.length, so adding
     * a page means adding one entry to each array.
     */
    public void buildPrimingPages() {
        //Titles
        int[] resTitles = {R.string.location, R.string.bluetooth};

        //Descriptions
        int[] resDescription = {R.string.location_permission_description, R.string.bluetooth_permission_description};

        //Images
        int[] resImages = {R.drawable.priming_location, R.drawable.priming_bluetooth};

        for (int i = 0; i < resImages.length; i++) {
            PrimingPage primingPage = new PrimingPage();
            primingPage.setImageResId(resImages[i]);
            primingPage.setTitle(getResources().getString(resTitles[i]));
            primingPage.setDescription(getResources().getString(resDescription[i]));
            primingPages.add(primingPage);
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page the task is sent to the background, and the default back handling
        // still runs afterwards.
        if (viewPager.getCurrentItem() == 0) {
            moveTaskToBack(true);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_priming);
        continueButton = findViewById(R.id.continue_button);
        viewPager = findViewById(R.id.pager_introduction);
        dotsContainer = findViewById(R.id.viewPagerCountDots);
        loadingDialog = DialogUtils.createProgressDialog(this, getString(R.string.loading));
        // Pages are built before the adapter, and the adapter is assigned before setupPageDots
        // reads its count.
        buildPrimingPages();

        DrawableUtils.tint(continueButton, getResources().getColor(R.color.wl_color_primary));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });
        pagerAdapter = new PrimingPagerAdapter(primingPages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Swiping is disabled, so only the continue button (or the permission result) changes
        // pages.
        viewPager.setPagingEnabled(false);
        viewPager.setScrollContainer(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Replaces the permission handler: on the second page the button stores the
                // priming flag as false, shows the loading dialog and starts setup.
                if (position == 1) {
                    continueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WhitelabelPrefsManager.getInstance().setShowMobilePriming(false);
                            loadingDialog.show();
                            startAppSetup();
                        }
                    });
                }
                // Clears every dot before highlighting the selected one, so exactly one dot shows
                // as selected.
                for (int i = 0; i < pageCount; i++) {
                    dotViews[i].setImageDrawable(ContextCompat.getDrawable(MobilePrimingActivity.this, R.drawable.non_selected_item_dot));
                }
                dotViews[position].setImageDrawable(ContextCompat.getDrawable(MobilePrimingActivity.this, R.drawable.selected_item_dot));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        setupPageDots();
        applyStatusBarColor();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Neither the GPS listener nor the three-second fallback may outlive the activity.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs 1 when the first result is granted and 0 otherwise, including an empty result, then
        // moves to the second page whatever the answer.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 201) {
            MeridianAnalytics.event("Mobile_Priming",
                    "Location", "userchoices",
                    (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? 1L : 0L);
            viewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Same accuracy rule as the startup: above 0 and below 10 km.
        if (location.getAccuracy() > 0 && location.getAccuracy() < 10000) {
            onLocationFound(location);
        }
    }

    /**
     * Empty bodies meet the LocationListener interface; only position changes are used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
