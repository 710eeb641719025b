/*
 * Supports single sign-on: it schedules a recurring token-refresh job, reads user details from an
 * ID token, sets the Meridian SDK's auth headers, and refreshes an access token to fetch user
 * info. The refresh job runs UpdateTokensJob through a FirebaseJobDispatcher held in a static
 * field under a fixed tag. That way startRefreshTokenJob and stopRefreshTokenJob act on the same
 * job. parseIdToken and refreshAccessToken report their results through UserCallback.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.valrorio.appviewer.models.AppSettings;
import com.valrorio.appviewer.services.UpdateTokensJob;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.openid.appauth.AuthorizationException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {

    private static String refreshTokenJobTag = "meridian-refresh-token";
    private static int defaultRefreshIntervalSeconds = 60 * 60;
    /**
     * Both job methods share this dispatcher. stopRefreshTokenJob creates one only when none
     * exists, while startRefreshTokenJob always replaces it.
     */
    private static FirebaseJobDispatcher jobDispatcher;
    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("Sso").withFeature(WhitelabelLogger.Feature.REQUESTS);

    private static net.openid.appauth.AuthorizationService authService;

    public static void stopRefreshTokenJob(Context context) {
        LOG.debug("stopRefreshTokenJob");
        if (jobDispatcher == null) {
            jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        }

        jobDispatcher.cancel(refreshTokenJobTag);
    }

    /**
     * Schedules a recurring job that needs any network. A period of zero or less falls back to
     * 3600 seconds.
     */
    public static void startRefreshTokenJob(Context context, int periodSeconds) {
        LOG.debug("startRefreshTokenJob");
        if (periodSeconds <= 0) {
            periodSeconds = defaultRefreshIntervalSeconds;
        }

        jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));

        Job job = jobDispatcher.newJobBuilder()
                .setService(UpdateTokensJob.class)
                .setTag(refreshTokenJobTag)
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow((int)(periodSeconds*.75), periodSeconds))
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

        // Scheduling under the fixed tag is what lets stopRefreshTokenJob cancel this job later.
        jobDispatcher.schedule(job);
    }

    public interface UserCallback {
        void onSuccess(UserInfo user);
        void onFailure();
    }

    /**
     * Splits the token on dots and requires exactly three parts. Only the middle part is decoded
     * and parsed into a UserInfo. Each failure calls onFailure when a callback is given.
     */
    public static void parseIdToken(String token, AppSettings appSettings, UserCallback callback) {
        // Split token into parts
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            LOG.error("The token was expected to have 3 parts, but got %s.", parts.length);
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // The settings must carry a public key endpoint that StringUtils.isValidUrl accepts.
        // Otherwise the call fails before any decoding.
        if (appSettings.getPublicKeyEndpoint() == null || !StringUtils.isValidUrl(appSettings.getPublicKeyEndpoint())) {
            LOG.info("Invalid public key endpoint");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        // The outer catch takes JSON errors from both the JSONObject constructor and
        // UserInfo.fromJson. So onSuccess runs only with a fully parsed user.
        try {
            String bodyEncoded = parts[1];
            try {
                // These flags decode URL-safe Base64 with no padding and no line wraps, the form
                // used for JSON Web Token parts.
                byte[] bodyBytes = Base64.decode(bodyEncoded, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                String bodyString = new String(bodyBytes, "UTF-8");
                if (callback != null) {
                    callback.onSuccess(UserInfo.fromJson(new JSONObject(bodyString)));
                }
            } catch (IllegalArgumentException e) {
                LOG.error("Received bytes didn't correspond to a valid Base64 encoded string.", e);
                if (callback != null) {
                    callback.onFailure();
                }
            } catch (UnsupportedEncodingException e) {
                LOG.error("Device doesn't support UTF-8 charset encoding.", e);
                if (callback != null) {
                    callback.onFailure();
                }
            }
        } catch (JSONException e) {
            LOG.error("Error creating JSON from decoded id token", e);
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public static void setAuthHeaders(String accessToken, String userEmail) {
        HashMap<String, String> hashHeader = new HashMap<>();
        hashHeader.put("Authorization", "Bearer " + accessToken);
        hashHeader.put("User-Email", userEmail);
        hashHeader.put("User-Type", "openid");
        Meridian.getShared().setCustomHttpHeaders(hashHeader);
    }

    /**
     * Gets an access token from the AppAuth state, refreshing it when needed, and then fetches the
     * user info endpoint with that token. A token error goes straight to onFailure. Otherwise the
     * HTTP call runs on a background thread, and the callback runs in onPostExecute on the main
     * thread.
     */
    public static void refreshAccessToken(final net.openid.appauth.AuthState authState, net.openid.appauth.AuthorizationService authService, final AppSettings appSettings, final UserCallback callback) {
        net.openid.appauth.AuthState.AuthStateAction tokenCallback = new net.openid.appauth.AuthState.AuthStateAction(){
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException exception) {
                if (exception != null) {
                    LOG.error("Token refresh failed", exception);
                    if (callback != null) {
                        callback.onFailure();
                    }
                } else {
                    new AsyncTask<String, Void, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(String... tokens) {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url(appSettings.getUserInfoEndpoint())
                                    .addHeader("Authorization", String.format("Bearer %s", tokens[0]))
                                    .build();

                            try {
                                // Any failure here, such as a network error, a missing body or
                                // non-JSON text, is logged and becomes a null result.
                                String jsonBody = client.newCall(request).execute().body().string();
                                return new JSONObject(jsonBody);
                            } catch (Exception e) {
                                LOG.debug("Error getting User Info", e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(JSONObject userInfo) {
                            LOG.info("Got user info: %s", userInfo);
                            boolean success = false;
                            if (userInfo != null) {
                                // The auth state is written to preferences only after user info
                                // was fetched, so a failed lookup stores nothing.
                                WhitelabelPrefsManager.getInstance().setAuthState(authState);
                                try {
                                    if (callback != null) {
                                        callback.onSuccess(UserInfo.fromJson(userInfo));
                                    }
                                    success = true;
                                } catch (JSONException e) {
                                    LOG.debug("Error parsing user info JSON", e);
                                }
                            }
                            // success stays false for a null result or a JSON parse error. So
                            // either onSuccess or onFailure runs when a callback is given.
                            if (!success && callback != null) {
                                callback.onFailure();
                            }
                        }
                    }.execute(accessToken);
                }
            }
        };

        // With a non-empty secret, the token request authenticates with client_secret_basic. With
        // a null or empty one, AppAuth is called without client authentication.
        String clientSecret = "";
        if (!Strings.isNullOrEmpty(clientSecret)) {
            authState.performActionWithFreshTokens(authService, new net.openid.appauth.ClientSecretBasic(clientSecret), tokenCallback);
        } else {
            authState.performActionWithFreshTokens(authService, tokenCallback);
        }
    }

}
