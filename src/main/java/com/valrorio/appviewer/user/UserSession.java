/*
 * Holds a token set and the static logic that obtains and renews it. A session comes from a login
 * server's JSON, from an AppAuth TokenResponse or from the Builder. login and refreshSession send
 * requests to the current app's configured login URL and turn any error into a null result for the
 * listener. ensureSession reads the stored session to decide whether to refresh it, sign the user
 * out, or drop a location-sharing user tied to a stored account. deviceUuid derives a UUID from
 * device identifiers and falls back to a random one.
 */
package com.valrorio.appviewer.user;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.CredentialLoginRequest;
import com.valrorio.appviewer.requests.LoginRequest;
import com.valrorio.appviewer.events.SessionEvent;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.locationsharing.LocationSharing;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserSession information
 */
public class UserSession {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("UserSession");

    /**
     * expiresAt is wall-clock milliseconds since the epoch; expiresIn is the lifetime in seconds,
     * counted from when the session was made.
     */
    String accessToken;
    String refreshToken;
    long expiresAt;
    int expiresIn;

    public interface SessionCallback {
        public void onSuccess();

        public void onFailure();
    }

    private UserSession() {
    }

    public static UserSession fromJson(JSONObject jsonObject) {
        try {
            UserSession session = new UserSession();
            // access_token is required: without it getString throws, the exception is swallowed
            // and null is returned. The other fields are optional.
            session.setAccessToken(jsonObject.getString("access_token"));
            session.setRefreshToken(jsonObject.optString("refresh_token", null));
            // expires_in is in seconds and defaults to 7200. For example, 3600 read at now =
            // 1,000,000 ms gives expiresAt 4,600,000.
            long expires = jsonObject.optLong("expires_in", 2 * 60 * 60); //default to 2 hours
            session.setExpiresAt(System.currentTimeMillis() + expires * 1000);
            session.setExpiresIn((int) expires);
            return session;
        } catch (JSONException ex) {

        }
        return null;
    }

    private void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public static class Builder {
        /**
         * As with UserInfo.Builder, every build call returns the same instance.
         */
        UserSession session = new UserSession();

        public Builder withAccessToken(String token) {
            session.accessToken = token;
            return this;
        }

        public Builder withRefreshToken(String token) {
            session.refreshToken = token;
            return this;
        }

        public Builder withExpiresAt(long expiresAt) {
            session.expiresAt = expiresAt;
            return this;
        }

        public Builder withExpiresIn(int expiresIn) {
            session.expiresIn = expiresIn;
            return this;
        }

        public UserSession build() {
            return session;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        return "UserSession{" +
                "accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresAt=" + expiresAt +
                '}';
    }

    public static UserSession fromAuthState(TokenResponse authState) {
        UserSession session = new UserSession();
        session.setAccessToken(authState.accessToken);
        session.setRefreshToken(authState.refreshToken);
        // Without an expiration time, expiresAt and expiresIn stay 0. With one 90,000 ms ahead of now, expiresIn
        // becomes 90.
        if (authState.accessTokenExpirationTime != null) {
            session.setExpiresAt(authState.accessTokenExpirationTime);
            session.setExpiresIn((int) (authState.accessTokenExpirationTime - System.currentTimeMillis()) / 1000);
        }
        return session;
    }

    public static UUID deviceUuid(Context context) {
        String deviceId;
        if (context != null) {
            deviceId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } else {
            deviceId = "null";
        }

        UUID uuid = null;
        try {
            // Any ANDROID_ID other than the compared literal is hashed into a name-based UUID, so
            // the same ID always gives the same UUID. A null context gives the string "null",
            // which is hashed in the same way.
            if (!"9774d56d682e549c".equals(deviceId)) {
                return UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
            } else {
                // For the compared value, the telephony device ID is hashed instead when
                // READ_PHONE_STATE is granted. A null device ID, a missing permission or no
                // TelephonyManager all end in a random UUID.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null) {
                        deviceId = tm.getDeviceId();
                        if (deviceId != null) {
                            uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                        } else {
                            uuid = UUID.randomUUID();
                        }
                    }
                }
            }
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            return uuid;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void ensureSession(final Context context, final SessionCallback callback) {
        // The session is refreshed only when a refresh token exists and the stored expiry is still
        // in the future. A refresh token with a past expiry signs the user out. With no refresh
        // token, only a location-sharing user whose key matches a stored user key is cleared.
        // callback is called only from the refresh reply.
        if (!Strings.isNullOrEmpty(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken()) &&
                WhitelabelPrefsManager.getInstance().getUserSession().getExpiresAt() > System.currentTimeMillis()) {
            refreshSession(context, WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken(), new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession userSession) {
                    if (userSession == null) {
                        WhitelabelPrefsManager.getInstance().clearUserSession();
                        if (MeridianApplication.getInstance().isLocationSharingEnabled()) {
                            WhitelabelPrefsManager.getInstance().setCurrentUser(null);
                            LocationSharing.shared().setCurrentUser(null);
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                        SessionEvent.create().post();
                    } else {
                        // A reply without a refresh token keeps the stored one, so the next
                        // refresh still has a token to send.
                        if (Strings.isNullOrEmpty(userSession.getRefreshToken())) {
                            userSession.setRefreshToken(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken());
                        }
                        MeridianApplication.setUserSession(userSession);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }
            });
        } else if (!Strings.isNullOrEmpty(WhitelabelPrefsManager.getInstance().getUserSession().getRefreshToken())){
            WhitelabelPrefsManager.getInstance().clearUserSession();
            if (MeridianApplication.getInstance().isLocationSharingEnabled()) {
                WhitelabelPrefsManager.getInstance().setCurrentUser(null);
                LocationSharing.shared().setCurrentUser(null);
            }
            SessionEvent.create().post();
        } else if (MeridianApplication.getInstance().isLocationSharingEnabled() && LocationSharing.shared().getCurrentUser() != null){
            for (String id : WhitelabelPrefsManager.getInstance().getUserKeys().values()) {
                if (LocationSharing.shared().getCurrentUser().getKey().equals(id)) {
                    WhitelabelPrefsManager.getInstance().setCurrentUser(null);
                    LocationSharing.shared().setCurrentUser(null);
                }
            }
        }
    }

    public static void refreshSession(Context context, String refreshToken, final MeridianRequest.Listener<UserSession> listener) {
        // A null listener means no request is sent. When the login URL is invalid, nothing is sent
        // and the listener is never called.
        if (listener == null) {
            return;
        }
        if (StringUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountConfig().getLoginUrl())) {
            new LoginRequest.Builder().withContext(context).withUrl(MeridianApplication.getCurrentApp().getAccountConfig().getLoginUrl()).withRefreshToken(refreshToken).withListener(new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession result) {
                    listener.onResponse(result);
                }
            }).withErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable error) {
                    // Every error reaches the listener as a null session, the same value callers
                    // treat as a lost session.
                    logger.warn("Error logging user in", error);
                    listener.onResponse(null);
                }
            }).build().sendRequest();
        }
    }

    public static void login(Context context, String email, String password, final MeridianRequest.Listener<UserSession> listener) {
        if (listener == null) {
            return;
        }
        // Unlike refreshSession, login reports an invalid login URL to the listener as a null
        // session.
        if (!StringUtils.isValidUrl(MeridianApplication.getCurrentApp().getAccountConfig().getLoginUrl())) {
            logger.error("Invalid login URL");
            listener.onResponse(null);
        } else {
            new CredentialLoginRequest.Builder().withContext(context).withUrl(MeridianApplication.getCurrentApp().getAccountConfig().getLoginUrl()).withEmail(email).withPassword(password).withListener(new MeridianRequest.Listener<UserSession>() {
                @Override
                public void onResponse(UserSession result) {
                    listener.onResponse(result);
                }
            }).withErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable error) {
                    logger.warn("Error logging user in", error);
                    listener.onResponse(null);
                }
            }).build().sendRequest();
        }
    }
}
