/*
 * Runs the app's launch sequence: it finishes an OpenID sign-in if the launch intent carries one,
 * checks location permission and connectivity, and then opens a location's editor, a priming
 * screen or a location picker. onStart reads the intent; auth responses go through
 * handleAuthResponse, and any other launch goes through checkLocationPermission and then
 * ensureLocationEnabled. Both paths end by posting a FlagEvent, which onDoItEvent receives on the
 * main thread while the activity is registered on the default EventBus between onStart and onStop.
 * For multi-location apps, findLastLocation gets a position and searchNearbyApps sends a paged
 * request. The request's completion then picks the editor to open. The handler, linkUri,
 * locationManager and authService fields hold state across these asynchronous steps.
 */
package com.valrorio.appviewer.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.api.requests.NearbyAppsRequest;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.BaseEvent;
import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.ConnectivityHelper;
import com.valrorio.appviewer.utils.SsoHelper;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.views.DrawableUtils;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StartupActivity extends Activity implements LocationListener {

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger(StartupActivity.class.getSimpleName());
    /**
     * Fallback position used whenever no usable fix exists. searchNearbyApps compares against this
     * exact instance by reference to tell a real fix from the fallback.
     */
    private static final Location defaultLocation = new Location("gps");
    /**
     * Runs the 3-second location fallbacks from findLastLocation; searchNearbyApps removes every
     * pending callback on it so that only one search starts.
     */
    private Handler handler = new Handler();
    private LocationManager locationManager;
    /**
     * Deep link taken from the launch intent in onDoItEvent, or null if it is absent or has the
     * wrong scheme; openEditor and the search's completion read it.
     */
    private Uri linkUri;

    /**
     * Created lazily in handleAuthResponse and disposed in onDestroy.
     */
    private AuthorizationService authService;
    private AppSettings appSettings;
    private CircleProgressBar progressBar;

    static {
        defaultLocation.setLongitude(0);
        defaultLocation.setLatitude(0);
    }

    /**
     * Event that triggers onDoItEvent; ensureLocationEnabled posts it with false and a completed
     * sign-in posts it with true.
     */
    private static class FlagEvent extends BaseEvent {
        boolean enabled;
        private FlagEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public static FlagEvent of(boolean enabled) {
            return new FlagEvent(enabled);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            // 201 is the request code used in checkLocationPermission. A grant reruns the check,
            // which then passes. A denial or an empty result from a cancelled request goes on
            // without it, where onDoItEvent searches around the default location.
            case 201: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) checkLocationPermission();
                else ensureLocationEnabled();

                break;
            }

            // Request code 3 simply reruns the permission check, whatever the result.
            case 3: {
                checkLocationPermission();
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // subscribe to the event bus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // getIntent returns the same Intent on every onStart, so markers and changes written to it
        // persist while this activity instance lives.
        Intent intent = getIntent();
        if(intent != null) {
            boolean loginHandled = true;
            String action = intent.getAction();
            // A String switch throws NullPointerException on null, so a missing action is mapped
            // to a placeholder and treated as an ordinary launch.
            if(action == null) {
                action = "NONE";
                loginHandled = false;
            }

            switch(action) {
                case "com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE": {
                    // The USED_INTENT extra makes sure the token exchange runs once, even if
                    // onStart runs again with the same intent after the user returns.
                    if(!intent.hasExtra("USED_INTENT")) {
                        handleAuthResponse(intent);
                        intent.putExtra("USED_INTENT", true);
                    }

                    break;
                }

                case "com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE": {
                    progressBar.setVisibility(View.GONE);
                    finish();

                    break;
                }

                default: {
                    loginHandled =  false;
                }
            }

            // Only the two auth actions skip the permission check here; handleAuthResponse later
            // posts the FlagEvent itself once user info arrives.
            if(loginHandled) return;

            getIntent().getData();
        }

        MeridianAnalytics.event("Application", "Launch");
        checkLocationPermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_startup);

        // Applied to both the background and the spinner so they share one color.
        int backgroundColor = Color.parseColor("#500000");
        View background = findViewById(R.id.startup_background);
        background.setBackgroundColor(backgroundColor);

        progressBar = findViewById(R.id.startup_progress);
        progressBar.setColorSchemeColors(backgroundColor);

        ImageView splashImageView = findViewById(R.id.startup_splash);
        splashImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.splash));

        // make the window go all the way full screen
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        int statusBarColor = ContextCompat.getColor(getApplicationContext(), R.color.transparent);
        DrawableUtils.setStatusBarColor(this, statusBarColor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(authService != null) authService.dispose();
        // Registers this activity with the leak watcher when the application provides one, so a
        // leaked instance is reported after destroy.
        com.squareup.leakcanary.RefWatcher refWatcher = MeridianApplication.getRefWatcher(this);
        if(refWatcher != null) refWatcher.watch(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only fixes with accuracy strictly between 0 and 10000 meters are accepted; for example,
        // 25 m passes, while 0 or 12000 m waits for another update. Updates are removed first so
        // that later fixes don't start more searches.
        if(location.getAccuracy() > 0 && location.getAccuracy() < 10000.0F) {
            locationManager.removeUpdates(this);
            searchNearbyApps(location);
        }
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

    @Override
    protected void onStop() {
        super.onStop();

        // unsubscribe from the event bus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        ConnectivityHelper.dismissSnackbar(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoItEvent(FlagEvent event) {
        linkUri = getIntent().getData();
        logger.debug("Trying to open link: %s", (linkUri != null) ? linkUri.toString() : "null");
        // Only links whose scheme matches the app's url_scheme string are kept; any other link is
        // logged and dropped, so no editor is chosen from it.
        if((linkUri != null) && !linkUri.getScheme().equals(getString(R.string.url_scheme))) {
            logger.debug("Trying to open a link with a wrong scheme (%s)", linkUri.getScheme());
            linkUri = null;
        }

        // Priming is used only on Android 6.0 (API 23) and later, where runtime permissions exist;
        // otherwise the app type decides the route.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WhitelabelPrefsManager.getInstance().isMobilePrimingEnabled()) {
            // Clearing the action and data stops a later onStart from treating this intent as an
            // auth response again or reusing the link; the link goes on to the priming screen.
            if(getIntent() != null) {
                getIntent().setAction(null);
                getIntent().setData(null);
            }

            startActivity(new Intent(this, MobilePrimingActivity.class).setData(linkUri));
        } else if(MeridianApplication.getAppType() == MeridianApplication.AppType.SINGLE_LOCATION) {
            openEditor(MeridianApplication.getEditorKey());
        } else if(MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // Without fine location permission the search uses the default location. With it,
            // findLastLocation tries for a real fix first.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                searchNearbyApps(defaultLocation);
            } else {
                findLastLocation();
            }
        } else {
            logger.fatal("Configuration error, neither ORG_ID nor APP_ID were found");
        }
    }

    // ---------------- private methods ---------------- //

    private void checkLocationPermission() {
        // When mobile priming is enabled no permission request is made here. The flow goes
        // straight on to ensureLocationEnabled.
        if(!WhitelabelPrefsManager.getInstance().isMobilePrimingEnabled() && ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 201);
            return;
        }

        ensureLocationEnabled();
    }

    /**
     * Despite its name, this method checks network connectivity. When online it posts the
     * FlagEvent at once; when offline it hides the spinner and waits for a connectivity callback.
     */
    private void ensureLocationEnabled() {
        if(ConnectivityHelper.isConnected(this)) {
            FlagEvent.of(false).post();
            return;
        }

        progressBar.setVisibility(View.GONE);

        ConnectivityHelper.registerConnectivityListener(this, new ConnectivityHelper.ConnectivityListener() {
                @Override
                public void onConnectivityChanged(boolean isConnected) {
                    // Only a change to connected resumes startup. It restores the spinner,
                    // dismisses the offline snackbar and posts the same FlagEvent as the online
                    // path.
                    if(isConnected) {
                        progressBar.setVisibility(View.VISIBLE);
                        ConnectivityHelper.dismissSnackbar(StartupActivity.this);

                        FlagEvent.of(false).post();
                    }
                }
        });
    }

    private void handleAuthResponse(Intent intent) {
        final AuthorizationService.TokenResponseCallback callback;
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        // AuthState is built from both the response and the exception, and the token callback
        // updates and persists the same object.
        final AuthState authState = new AuthState(response, ex);

        // authorization completed
        if(response != null) {
            // The service is kept in a field so that onDestroy can dispose it after the
            // asynchronous token request.
            if(authService == null) authService = new AuthorizationService(this.getApplicationContext());
            if(appSettings == null) appSettings = WhitelabelPrefsManager.getInstance().getAppSettings();

            final AuthorizationService service = authService;
            callback = new AuthorizationService.TokenResponseCallback() {
                @Override
                public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                    // The state is updated and saved before the error check, so a failed exchange
                    // is persisted as well.
                    authState.update(response, ex);
                    WhitelabelPrefsManager.getInstance().setAuthState(authState);

                    AlertDialog.Builder dialogBuilder;

                    if(ex != null) {
                        logger.verbose("Token Exchange failed", ex);
                        // A non-cancelable dialog is shown, and its OK button finishes the
                        // activity, so a failed exchange ends startup.
                        dialogBuilder = new AlertDialog.Builder(StartupActivity.this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.account_error))
                                .setMessage(getString(R.string.account_error_logging_in) + "(" + ex.getLocalizedMessage() + ")")
                                .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        finish();
                                    }
                                });

                        dialogBuilder.create().show();
                        return;
                    }

                    // A missing token response with no exception ends here without a dialog or a
                    // FlagEvent.
                    if(response == null) return;

                    // only record whether a refresh token arrived, never its value
                    logger.verbose("Token response: refresh token %s", response.refreshToken != null ? "received" : "none");
                    MeridianApplication.setUserSession(UserSession.fromAuthState(response));

                    // Seconds until the access token expires. The AuthState value is used when
                    // present, and the raw response's value otherwise. For example, an expiry
                    // 3,600,000 ms after now gives 3600. If neither is set, it stays 0.
                    int timeDiff = 0;
                    if(authState.getAccessTokenExpirationTime() == null) {
                        if(response.accessTokenExpirationTime != null) {
                            timeDiff = (int)((response.accessTokenExpirationTime - System.currentTimeMillis()) / 1000);
                        }
                    } else {
                        timeDiff = (int)((authState.getAccessTokenExpirationTime() - System.currentTimeMillis()) / 1000);
                    }

                    SsoHelper.startRefreshTokenJob(getApplicationContext(), timeDiff);

                    // Both ways of getting user info report through this callback. Success with
                    // non-null info stores the auth headers and user, clears the pending login and
                    // posts FlagEvent(true) to continue startup. A null userInfo leaves the
                    // activity waiting.
                    final SsoHelper.UserCallback userCallback = new SsoHelper.UserCallback() {
                        @Override
                        public void onFailure() {
                            new AlertDialog.Builder(StartupActivity.this)
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.account_error))
                                    .setMessage(getString(R.string.account_error_logging_in))
                                    .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            finish();
                                        }
                                    }).create().show();
                        }

                        @Override
                        public void onSuccess(UserInfo userInfo) {
                            if(userInfo != null) {
                                SsoHelper.setAuthHeaders(authState.getAccessToken(), userInfo.getSubtitle());
                                MeridianApplication.setUserInfo(userInfo);

                                WhitelabelPrefsManager.getInstance().setPendingLogin(null);
                                FlagEvent.of(true).post();
                            }
                        }
                    };

                    // A configured user-info endpoint takes priority over the ID token. If neither
                    // is available, the generic error dialog below is shown.
                    if(!Strings.isNullOrEmpty(appSettings.getUserInfoEndpoint())) {
                        SsoHelper.refreshAccessToken(authState, service, appSettings, userCallback);
                        return;
                    }

                    if(response.idToken != null) {
                        SsoHelper.parseIdToken(response.idToken, appSettings, userCallback);
                        return;
                    }

                    // Skips the dialog when the activity is already finishing, since there is no
                    // window left to attach it to.
                    if(isFinishing()) return;

                    new AlertDialog.Builder(StartupActivity.this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.account_error))
                            .setMessage(getString(R.string.account_error_logging_in))
                            .setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    finish();
                                }
                            }).create().show();
                }
            };

            String clientSecret = "";
            if(!Strings.isNullOrEmpty(clientSecret)) {
                net.openid.appauth.ClientSecretBasic clientAuth = new net.openid.appauth.ClientSecretBasic(clientSecret);
                service.performTokenRequest(response.createTokenExchangeRequest(), clientAuth, callback);
            } else {
                service.performTokenRequest(response.createTokenExchangeRequest(), callback);
            }

            return;
        }

        // Neither a response nor a usable result came back, so startup stops here.
        logger.debug("Login failed", ex);
        finish();
    }

    // ------------------ Location Searching -------- //

    private void findLastLocation() {
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Without a location manager, only the delayed fallback is scheduled.
            if(locationManager == null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fallback does nothing when fine location permission is missing, so
                        // no search starts from this path.
                        if(ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                        onLocationFound(null);
                    }
                }, 3000);
                return;
            }

            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(lastLocation != null && lastLocation.getAccuracy() >= 0 && lastLocation.getAccuracy() < 10000.0F) {
                onLocationFound(lastLocation);
                return;
            }

            lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(lastLocation != null && lastLocation.getAccuracy() >= 0 && lastLocation.getAccuracy() < 10000.0F) {
                onLocationFound(lastLocation);
                return;
            }

            if(locationManager.getProvider(LocationManager.GPS_PROVIDER)  != null) {
                // Zero minimum time and distance deliver every GPS update to onLocationChanged,
                // which accepts the first accurate one.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ContextCompat.checkSelfPermission(StartupActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                    onLocationFound(null);
                }
            }, 3000);
        } catch(SecurityException e) {
            logger.error("Got unexpected security exception", e);
        }
    }

    private void onLocationFound(Location location) {
        // Stops GPS updates so that a fix arriving later doesn't start a second search.
        if(locationManager != null) locationManager.removeUpdates(this);
        searchNearbyApps(location);
    }

    private void openEditor(EditorKey key) {
        // Posts an open request for the key and attaches the filtered deep link; both result
        // callbacks are no-ops.
        AppOpener.forApp(key, new AppOpener.AppOpenCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        }).withUri(linkUri).post();

    }

    private void searchNearbyApps(final Location nearby) {
        // Cancels any pending 3-second fallback, so whichever of the fix or the timeout comes
        // first is the only one that searches.
        handler.removeCallbacksAndMessages(null);
        
        new NearbyAppsRequest()
            .setAppKey(MeridianApplication.getDefaultAppKey())
                .setContext(this)
                .setLocation((nearby != null) ? nearby : defaultLocation)
            .setListener(new MeridianRequest.PageListener() {
                // Collects every page of results, because onResponse may run once per page before
                // onComplete.
                List<AppItem> apps = new ArrayList<>();

                public void addApps(List<AppItem> appList) {
                    apps.addAll(appList);
                }

                @Override
                public void onResponse(Object response) {
                    addApps((List<AppItem>)response);
                }

                @Override
                public void onComplete() {
                    EditorKey uriEditorKey = null;
                    // The global app list is rebuilt from this search alone, and each app is
                    // checked against the link host by URL name or key id.
                    MeridianApplication.clearApps();

                    for(AppItem item : apps) {
                        MeridianApplication.addApp(item);
                        if (linkUri != null && (item.getLocationInfo().getUrlName().equals(linkUri.getHost()) || item.getLocationInfo().getKey().getId().equals(linkUri.getHost())))
                            uriEditorKey = item.getLocationInfo().getKey();
                    }

                    // A sharing link has a host plus path starting with meridian/sharing, for
                    // example host meridian with path /sharing/locations/x. The segment after
                    // locations opens directly unless it equals the current app id.
                    if (linkUri != null && (linkUri.getHost() + linkUri.getPath()).startsWith("meridian/sharing")) {
                        String appId = UrlUtils.getSegmentAfter(linkUri.toString(), "locations");
                        if (appId != null && (MeridianApplication.getAppId() == null || !MeridianApplication.getAppId().equals(appId))) {
                            openEditor(EditorKey.forApp(appId));
                            return;
                        }
                    }

                    if (uriEditorKey != null) {
                        openEditor(uriEditorKey);
                        return;
                    }

                    // Order of choice: sharing link, then link host match, then the first result
                    // for a real fix. With no real fix, zero results show an error and exactly one
                    // opens it. For example, the default location with three results falls through
                    // to the picker.
                    if (nearby != null && nearby != defaultLocation && apps.size() > 0) {
                        openEditor(apps.get(0).getLocationInfo().getKey());
                        return;
                    } else if (apps.size() == 0) {
                        showLoadError();
                        return;
                    } else if (apps.size() == 1) {
                        openEditor(apps.get(0).getLocationInfo().getKey());
                        return;
                    }

                    showLocationPicker();
                }
            })
            .setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable e) {
                    logger.warn("Error searching nearby apps", e);

                    // No error dialog is shown once the activity is finishing.
                    if(isFinishing()) return;
                    showLoadError();
                }
            })
            .build()
            .sendRequest();
    }

    private void showLocationPicker() {
        Intent locationPickerIntent = new Intent(this, StartupShowLocationsActivity.class);
        // Forwards the launch intent's data as it stands, so the picker receives the same link.
        locationPickerIntent.setData(getIntent().getData());

        startActivity(locationPickerIntent);
    }

    private void showLoadError() {
        // Not cancelable, so OK is the only way out; it hides the spinner and finishes the
        // activity.
        AlertDialog.Builder b = new AlertDialog.Builder(StartupActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.wl_error))
                .setMessage(getString(R.string.whitelabel_error_loading_locations));

        b.setPositiveButton(getString(R.string.mr_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressBar.setVisibility(View.GONE);
                dialogInterface.dismiss();
                finish();
            }
        });

        b.create().show();
    }
}
