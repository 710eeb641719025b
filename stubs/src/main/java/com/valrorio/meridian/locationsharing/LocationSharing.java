// Stand-in for the maker's location-sharing SDK: a client of the server replacement's ls/ API
// (current user, friends, invites, photo) that posts the device location while sharing.
package com.valrorio.meridian.locationsharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationSharing {

    public interface Listener {
        void onFriendsUpdated(List<Friend> friends);
        void onPostingLocationUpdatesStarted();
        void onPostingLocationUpdatesStopped();
    }

    public interface Callback<T> {
        void onSuccess(T result);
        void onError(LocationSharingException error);
    }

    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    static final long POST_INTERVAL_MS = 10000;

    private static LocationSharing shared;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile EditorKey appKey;
    private volatile User currentUser;
    private volatile Context appContext;
    private boolean running;
    // whether the current run's first post succeeded
    private boolean started;
    // counts start/stop calls so responses of an earlier run are ignored
    private int runId;

    private final Runnable postTask = new Runnable() {
        @Override
        public void run() {
            postLocation(runId);
        }
    };

    public static synchronized LocationSharing shared() {
        if (shared == null) {
            shared = new LocationSharing();
        }
        return shared;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    /** Creates, or returns the existing, location-sharing user of the account the token signs in. */
    public void createUser(String accountAccessToken, Callback<User> callback) {
        send("POST", "ls/users", "{}", accountAccessToken, new Parser<User>() {
            @Override
            public User parse(JSONObject json) throws JSONException {
                return User.fromJSON(json);
            }
        }, callback);
    }

    public boolean isUploadingServiceRunning() {
        return running;
    }

    /**
     * Posts the device location now and every POST_INTERVAL_MS until stopped, and hands the
     * friends list to the listeners after each post. Listeners hear of the start after the first
     * post succeeds, or of a stop when it fails.
     */
    public void startPostingLocationUpdates(Context context) {
        appContext = context.getApplicationContext();
        if (running) return;
        running = true;
        started = false;
        runId++;
        postLocation(runId);
    }

    public void stopPostingLocationUpdates(Context context) {
        final boolean wasRunning = running;
        running = false;
        runId++;
        handler.removeCallbacks(postTask);
        if (currentUser == null) {
            if (wasRunning) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStopped();
                    }
                });
            }
            return;
        }
        send("DELETE", "ls/location", null, currentUser.getKey(), null, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (wasRunning) notifyStopped();
            }

            @Override
            public void onError(LocationSharingException error) {
                if (wasRunning) notifyStopped();
            }
        });
    }

    /** A broadcast that stops posting, for the sharing notification's action. */
    public PendingIntent getStopPendingIntent(Context context) {
        Intent intent = new Intent(context, StopSharingReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void getFriends(Callback<List<Friend>> callback) {
        send("GET", "ls/friends", null, userKey(), new Parser<List<Friend>>() {
            @Override
            public List<Friend> parse(JSONObject json) throws JSONException {
                List<Friend> friends = new ArrayList<>();
                JSONArray results = json.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    friends.add(Friend.fromJSON(results.getJSONObject(i)));
                }
                return friends;
            }
        }, callback);
    }

    public void getInvites(Callback<List<Invite>> callback) {
        send("GET", "ls/invites", null, userKey(), new Parser<List<Invite>>() {
            @Override
            public List<Invite> parse(JSONObject json) throws JSONException {
                List<Invite> invites = new ArrayList<>();
                JSONArray results = json.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    invites.add(new Invite(results.getJSONObject(i)));
                }
                return invites;
            }
        }, callback);
    }

    /** An invite to the current app, whose link the server makes. */
    public void createInvite(Callback<Invite> callback) {
        String body = appKey != null ? "{\"app_id\":" + JSONObject.quote(appKey.getId()) + "}" : "{}";
        send("POST", "ls/invites", body, userKey(), new Parser<Invite>() {
            @Override
            public Invite parse(JSONObject json) {
                return new Invite(json);
            }
        }, callback);
    }

    /** Accepting makes the invite's sender and the current user friends; the sender is returned. */
    public void acceptInvite(String inviteKey, Callback<Friend> callback) {
        send("POST", "ls/invites/" + Uri.encode(inviteKey) + "/accept", "{}", userKey(), new Parser<Friend>() {
            @Override
            public Friend parse(JSONObject json) throws JSONException {
                return Friend.fromJSON(json);
            }
        }, callback);
    }

    public void revokeAllInvites(Callback<Void> callback) {
        send("DELETE", "ls/invites", null, userKey(), null, callback);
    }

    public void removeFriend(String friendKey, Callback<Void> callback) {
        send("DELETE", "ls/friends/" + Uri.encode(friendKey), null, userKey(), null, callback);
    }

    /** Uploads the image at the content Uri as the current user's photo. */
    public void uploadUserPhoto(Context context, Uri imageUri, final Callback<User> callback) {
        appContext = context.getApplicationContext();
        String body;
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            if (in == null) throw new IOException("Cannot open " + imageUri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            body = new JSONObject().put("image", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).toString();
        } catch (IOException | JSONException | SecurityException e) {
            final LocationSharingException error = new LocationSharingException("unknown", e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
            return;
        }
        send("POST", "ls/photo", body, userKey(), userUpdateParser(), callback);
    }

    public void removeUserPhoto(Callback<User> callback) {
        send("DELETE", "ls/photo", null, userKey(), userUpdateParser(), callback);
    }

    private Parser<User> userUpdateParser() {
        return new Parser<User>() {
            @Override
            public User parse(JSONObject json) throws JSONException {
                User user = User.fromJSON(json);
                if (user.equals(currentUser)) currentUser = user;
                return user;
            }
        };
    }

    private String userKey() {
        User user = currentUser;
        return user != null ? user.getKey() : null;
    }

    private void postLocation(final int thisRun) {
        if (!running || thisRun != runId) return;
        JSONObject body = new JSONObject();
        try {
            if (appKey != null) body.put("app_id", appKey.getId());
            android.location.Location fix = lastKnownFix();
            Bundle place = fix != null ? fix.getExtras() : null;
            if (place != null && place.getString(LocationRequest.EXTRA_MAP_ID) != null) {
                // on one of the app's maps, as indoor positioning places the fix
                body.put("map_id", place.getString(LocationRequest.EXTRA_MAP_ID));
                body.put("x", place.getFloat(LocationRequest.EXTRA_MAP_X));
                body.put("y", place.getFloat(LocationRequest.EXTRA_MAP_Y));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send("POST", "ls/location", body.toString(), userKey(), null, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (!running || thisRun != runId) return;
                if (!started) {
                    started = true;
                    for (Listener listener : listeners) {
                        listener.onPostingLocationUpdatesStarted();
                    }
                }
                getFriends(new Callback<List<Friend>>() {
                    @Override
                    public void onSuccess(List<Friend> friends) {
                        if (!running || thisRun != runId) return;
                        for (Listener listener : listeners) {
                            listener.onFriendsUpdated(friends);
                        }
                    }

                    @Override
                    public void onError(LocationSharingException error) {
                    }
                });
                handler.postDelayed(postTask, POST_INTERVAL_MS);
            }

            @Override
            public void onError(LocationSharingException error) {
                if (!running || thisRun != runId) return;
                if (!started) {
                    running = false;
                    notifyStopped();
                } else {
                    handler.postDelayed(postTask, POST_INTERVAL_MS);
                }
            }
        });
    }

    private android.location.Location lastKnownFix() {
        if (appContext == null) return null;
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return null;
        android.location.Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                android.location.Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private void notifyStopped() {
        for (Listener listener : listeners) {
            listener.onPostingLocationUpdatesStopped();
        }
    }

    /** A null parser means the response carries nothing (Void). */
    private <T> void send(String method, String path, String body, String bearer, final Parser<T> parser, final Callback<T> callback) {
        new LocationSharingRequest<>(appContext, method, path, body, bearer, parser, new MeridianRequest.Listener<T>() {
            @Override
            public void onResponse(T response) {
                if (callback != null) callback.onSuccess(response);
            }
        }, new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(toException(error));
            }
        }).sendRequest();
    }

    /** The server's {"error_code":"..."}; "network" when it could not be reached. */
    static LocationSharingException toException(Throwable error) {
        if (error instanceof MeridianRequest.HttpException) {
            try {
                String code = new JSONObject(((MeridianRequest.HttpException) error).getBody()).optString("error_code", null);
                if (code != null) return new LocationSharingException(code, error);
            } catch (JSONException e) {
                // no error body: a 401's body may not be readable
            }
            int status = ((MeridianRequest.HttpException) error).getStatusCode();
            return new LocationSharingException(status == 401 ? "unauthorized" : "unknown", error);
        }
        return new LocationSharingException(error instanceof IOException ? "network" : "unknown", error);
    }

    private static class LocationSharingRequest<T> extends MeridianRequest<T> {
        private final String method;
        private final String body;
        private final String bearer;
        private final Parser<T> parser;

        LocationSharingRequest(Context context, String method, String path, String body, String bearer, Parser<T> parser,
                               Listener<T> listener, ErrorListener errorListener) {
            super(context, path, listener, errorListener);
            this.method = method;
            this.body = body;
            this.bearer = bearer;
            this.parser = parser;
        }

        @Override
        protected String getMethod() {
            return method;
        }

        @Override
        protected String getBody() {
            return body;
        }

        @Override
        protected Map<String, String> getHeaders() {
            Map<String, String> headers = super.getHeaders();
            if (bearer != null) headers.put("Authorization", "Bearer " + bearer);
            return headers;
        }

        @Override
        protected T parseResponse(String response) throws Exception {
            if (parser == null) return null;
            return parser.parse(new JSONObject(response));
        }
    }
}
