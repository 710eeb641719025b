package com.valrorio.appviewer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.events.AppOpener;
import com.valrorio.appviewer.events.LoginEvent;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.AirshipInitializer;
import com.valrorio.appviewer.utils.DebugInfoReporter;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.locationsharing.LocationSharingException;
import com.valrorio.meridian.locationsharing.User;

import net.hockeyapp.android.CrashManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import edu.tamu.engineering.enginearme.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: the app type and keys configured in resources (R.string.app_id for a single
 * location, R.string.org_id for an organisation of several), the organisation's locations (apps)
 * found nearby, the current and last opened app, the signed-in user, and location sharing.
 */
public class MeridianApplication extends Application {

    public enum AppType {
        SINGLE_LOCATION, MULTIPLE_LOCATION
    }

    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("MeridianApplication");

    private static MeridianApplication instance;

    private RefWatcher refWatcher;
    private final List<AppItem> apps = new ArrayList<>();
    private AppItem currentApp;
    private AppItem savedApp;
    private UserInfo userInfo;
    private boolean foreground;
    private boolean creatingUser;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only one application subscribes to the opener events.
        if (instance != null && EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().unregister(instance);
        }
        instance = this;
        refWatcher = LeakCanary.install(this);
        Meridian.getShared().setAPIBaseUri(Uri.parse(getString(R.string.api_base_uri)));
        CrashManager.register(this, new DebugInfoReporter(this));
        AirshipInitializer.initAirship(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Push, campaign and sharing notifications all post on this channel.
            String channel = getString(R.string.friends_location_sharing_title);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }

        savedApp = WhitelabelPrefsManager.getInstance().getSavedApp();
        LocationSharing.shared().setCurrentUser(WhitelabelPrefsManager.getInstance().getCurrentUser());
        if (getEditorKey() != null) {
            LocationSharing.shared().setAppKey(getEditorKey());
        }
        EventBus.getDefault().register(this);
    }

    public static MeridianApplication getInstance() {
        return instance;
    }

    public static RefWatcher getRefWatcher(Context context) {
        return ((MeridianApplication) context.getApplicationContext()).refWatcher;
    }

    // ---------------- configuration ---------------- //

    private String configured(int resId) {
        String value = getString(resId).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * SINGLE_LOCATION when an app id is configured, else MULTIPLE_LOCATION when an organisation id
     * is; null when neither is.
     */
    public static AppType getAppType() {
        if (instance.configured(R.string.app_id) != null) {
            return AppType.SINGLE_LOCATION;
        }
        if (instance.configured(R.string.org_id) != null) {
            return AppType.MULTIPLE_LOCATION;
        }
        return null;
    }

    /**
     * The key the nearby apps are looked up with: the organisation's key for several locations,
     * the configured app's key for one.
     */
    public static EditorKey getDefaultAppKey() {
        String id = getAppType() == AppType.MULTIPLE_LOCATION ? instance.configured(R.string.org_id)
                : instance.configured(R.string.app_id);
        return id != null ? EditorKey.forApp(id) : null;
    }

    /**
     * The current app's id, or the configured app id while no app is loaded; null if neither.
     */
    public static String getAppId() {
        AppItem app = getCurrentApp();
        if (app != null) {
            return app.getLocationInfo().getKey().getId();
        }
        return instance.configured(R.string.app_id);
    }

    public static EditorKey getEditorKey() {
        String appId = getAppId();
        return appId != null ? EditorKey.forApp(appId) : null;
    }

    // ---------------- apps ---------------- //

    public static void clearApps() {
        instance.apps.clear();
    }

    public static void addApp(AppItem app) {
        instance.apps.add(app);
    }

    /**
     * The organisation's apps last found nearby, nearest first.
     */
    public static List<AppItem> getApps() {
        return instance.apps;
    }

    /**
     * The app last opened, also in an earlier run; null before any.
     */
    public static AppItem getSavedApp() {
        return instance.savedApp;
    }

    /**
     * The app shown now; the last opened app when none has been opened in this run.
     */
    public static AppItem getCurrentApp() {
        return loadApp(false);
    }

    /**
     * Makes an opened app the current one and saves it as the last opened app.
     */
    public static void setCurrentApp(AppItem app) {
        instance.currentApp = app;
        instance.savedApp = app;
        WhitelabelPrefsManager.getInstance().setSavedApp(app);
        LocationSharing.shared().setAppKey(app.getLocationInfo().getKey());
    }

    /**
     * The current app. With none yet, or with reload, the last opened app is read back from the
     * stored settings and made current. Null when no app has ever been opened.
     */
    public static AppItem loadApp(boolean reload) {
        MeridianApplication app = instance;
        if (reload) {
            app.savedApp = WhitelabelPrefsManager.getInstance().getSavedApp();
        }
        if ((app.currentApp == null || reload) && app.savedApp != null) {
            app.currentApp = app.savedApp;
        }
        return app.currentApp;
    }

    /**
     * Whether there is an app for the screens to show.
     */
    public static boolean isInitialized() {
        return loadApp(false) != null;
    }

    /**
     * The current app's colours, or the configured colours while no app is loaded.
     */
    public AppItem.Theme getThemeColors() {
        AppItem app = getCurrentApp();
        if (app != null) {
            return app.getColors();
        }
        return new AppItem.Theme(ContextCompat.getColor(this, R.color.wl_color_primary),
                ContextCompat.getColor(this, R.color.wl_color_accent));
    }

    public boolean isLocationSharingEnabled() {
        AppItem app = getCurrentApp();
        return app != null && app.isLocationSharingEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppOpener(AppOpener opener) {
        opener.start(this);
    }

    // ---------------- foreground ---------------- //

    public static void setForeground() {
        instance.foreground = true;
    }

    public static void setBackground() {
        instance.foreground = false;
    }

    /**
     * Whether one of the app's screens is resumed.
     */
    public static boolean isInForeground() {
        return instance.foreground;
    }

    // ---------------- user ---------------- //

    /**
     * The signed-in user's session; null when signed out.
     */
    public static UserSession getUserProfile() {
        UserSession session = WhitelabelPrefsManager.getInstance().getUserSession();
        return Strings.isNullOrEmpty(session.getAccessToken()) ? null : session;
    }

    /**
     * Stores the session of a sign-in; null signs the user out.
     */
    public static void setUserSession(UserSession session) {
        if (session == null) {
            WhitelabelPrefsManager.getInstance().clearUserSession();
            instance.userInfo = null;
        } else {
            WhitelabelPrefsManager.getInstance().setUserSession(session);
        }
    }

    /**
     * The profile of the SSO user; null when not known.
     */
    public static UserInfo getUserInfo() {
        return instance.userInfo;
    }

    public static void setUserInfo(UserInfo userInfo) {
        instance.userInfo = userInfo;
    }

    /**
     * The location-sharing user; null when there is none.
     */
    public static User getCurrentUser() {
        return LocationSharing.shared().getCurrentUser();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        reinitLocationSharing();
    }

    /**
     * With location sharing on, points it at the current app and gives it a user: the stored one,
     * or else, for a signed-in user, the one the server makes for the account.
     */
    public static void reinitLocationSharing() {
        final MeridianApplication app = instance;
        if (!app.isLocationSharingEnabled()) {
            return;
        }
        final LocationSharing sharing = LocationSharing.shared();
        sharing.setAppKey(getEditorKey());
        if (sharing.getCurrentUser() != null) {
            return;
        }
        User stored = WhitelabelPrefsManager.getInstance().getCurrentUser();
        if (stored != null) {
            sharing.setCurrentUser(stored);
            return;
        }
        UserSession session = getUserProfile();
        if (session == null || app.creatingUser) {
            return;
        }
        app.creatingUser = true;
        final String appId = getAppId();
        sharing.createUser(session.getAccessToken(), new LocationSharing.Callback<User>() {
            @Override
            public void onSuccess(User user) {
                app.creatingUser = false;
                sharing.setCurrentUser(user);
                WhitelabelPrefsManager.getInstance().setCurrentUser(user);
                WhitelabelPrefsManager.getInstance().addUserKey(appId, user.getKey());
            }

            @Override
            public void onError(LocationSharingException error) {
                app.creatingUser = false;
                logger.warn("Error creating the location sharing user", error);
            }
        });
    }
}
