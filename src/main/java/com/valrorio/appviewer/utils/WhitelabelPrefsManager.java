package com.valrorio.appviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.locationsharing.User;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The app's stored settings and state, kept in the application's SharedPreferences.
 */
public class WhitelabelPrefsManager {
    private static final String PREFS_NAME = "whitelabel";
    private static final String MOBILE_PRIMING = "mobile_priming";
    private static final String APP_SETTINGS = "app_settings";
    private static final String AUTH_STATE = "auth_state";
    private static final String PENDING_LOGIN = "pending_login";
    private static final String SSO_TOKEN = "sso_token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRES_AT = "expires_at";
    private static final String EXPIRES_IN = "expires_in";
    private static final String CURRENT_USER = "current_user";
    private static final String USER_KEYS = "user_keys";
    private static final String SHARING_LOCATION = "sharing_location";
    private static final String CUSTOM_THEME = "custom_theme";
    private static final String SAVED_APP = "saved_app";

    private static WhitelabelPrefsManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private WhitelabelPrefsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The manager of the running application's preferences.
     */
    public static synchronized WhitelabelPrefsManager getInstance() {
        MeridianApplication application = MeridianApplication.getInstance();
        if (instance == null || instance.context != application) {
            instance = new WhitelabelPrefsManager(application);
        }
        return instance;
    }

    /**
     * Whether the permission priming screens are still to be shown; true until they are done.
     */
    public boolean isMobilePrimingEnabled() {
        return prefs.getBoolean(MOBILE_PRIMING, true);
    }

    public void setShowMobilePriming(boolean show) {
        prefs.edit().putBoolean(MOBILE_PRIMING, show).apply();
    }

    /**
     * The SSO settings of the login under way; null when none are stored.
     */
    public AppSettings getAppSettings() {
        String json = prefs.getString(APP_SETTINGS, null);
        if (json == null) {
            return null;
        }
        try {
            return AppSettings.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setAppSettings(AppSettings settings) {
        prefs.edit().putString(APP_SETTINGS, settings != null ? settings.getJson().toString() : null).apply();
    }

    public void setAuthState(AuthState authState) {
        prefs.edit().putString(AUTH_STATE, authState != null ? authState.jsonSerializeString() : null).apply();
    }

    /**
     * The login the user has started and not finished; null for none.
     */
    public void setPendingLogin(String login) {
        prefs.edit().putString(PENDING_LOGIN, login).apply();
    }

    /**
     * The hint offered to the SSO login page (the last SSO user); null for none.
     */
    public String getSsoToken() {
        return prefs.getString(SSO_TOKEN, null);
    }

    /**
     * Whether the app is built with its own (white-label) colours rather than the default ones.
     */
    public boolean isCustomThemeEnabled() {
        return prefs.getBoolean(CUSTOM_THEME, true);
    }

    /**
     * The stored session; one without tokens when the user is signed out, never null.
     */
    public UserSession getUserSession() {
        return new UserSession.Builder()
                .withAccessToken(prefs.getString(ACCESS_TOKEN, null))
                .withRefreshToken(prefs.getString(REFRESH_TOKEN, null))
                .withExpiresAt(prefs.getLong(EXPIRES_AT, 0))
                .withExpiresIn(prefs.getInt(EXPIRES_IN, 0))
                .build();
    }

    public void setUserSession(UserSession session) {
        prefs.edit()
                .putString(ACCESS_TOKEN, session.getAccessToken())
                .putString(REFRESH_TOKEN, session.getRefreshToken())
                .putLong(EXPIRES_AT, session.getExpiresAt())
                .putInt(EXPIRES_IN, session.getExpiresIn())
                .apply();
    }

    public void clearUserSession() {
        prefs.edit().remove(ACCESS_TOKEN).remove(REFRESH_TOKEN).remove(EXPIRES_AT).remove(EXPIRES_IN).apply();
    }

    /**
     * The location-sharing user of this device; null for none.
     */
    public User getCurrentUser() {
        String json = prefs.getString(CURRENT_USER, null);
        if (json == null) {
            return null;
        }
        try {
            return User.fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setCurrentUser(User user) {
        prefs.edit().putString(CURRENT_USER, user != null ? user.getJSON().toString() : null).apply();
    }

    /**
     * The location-sharing user keys that were made for signed-in accounts, by app id.
     */
    public Map<String, String> getUserKeys() {
        Map<String, String> keys = new HashMap<>();
        try {
            JSONObject json = new JSONObject(prefs.getString(USER_KEYS, "{}"));
            Iterator<String> names = json.keys();
            while (names.hasNext()) {
                String name = names.next();
                keys.put(name, json.getString(name));
            }
        } catch (JSONException e) {
            // nothing usable stored
        }
        return keys;
    }

    public void addUserKey(String appId, String userKey) {
        Map<String, String> keys = getUserKeys();
        keys.put(appId, userKey);
        prefs.edit().putString(USER_KEYS, new JSONObject(keys).toString()).apply();
    }

    /**
     * Whether the user wants to share their location; true unless turned off.
     */
    public boolean isSharingLocation() {
        return prefs.getBoolean(SHARING_LOCATION, true);
    }

    public void setSharingLocation(boolean sharing) {
        prefs.edit().putBoolean(SHARING_LOCATION, sharing).apply();
    }

    /**
     * The last opened app; null before any.
     */
    public AppItem getSavedApp() {
        String json = prefs.getString(SAVED_APP, null);
        if (json == null) {
            return null;
        }
        try {
            return AppItem.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setSavedApp(AppItem app) {
        prefs.edit().putString(SAVED_APP, app.getJson().toString()).apply();
    }
}
