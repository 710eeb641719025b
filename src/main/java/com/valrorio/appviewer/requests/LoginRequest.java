/*
 * Sends a POST whose JSON body is fixed at construction and turns the reply into a UserSession.
 * The Builder path builds the refresh-token body with field. The package-private constructor lets
 * CredentialLoginRequest supply a different body while inheriting the method, body and parsing
 * overrides. It extends MeridianJSONRequest directly, so unlike BearerJSONRequest subclasses it
 * adds no Authorization header here.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges a refresh token for a new session: POST {"refresh_token"} to the login URL.
 */
public class LoginRequest extends MeridianJSONRequest<UserSession> {
    /**
     * The body is serialised once, so every call to getBody returns the same text.
     */
    private final String body;

    private LoginRequest(Builder builder) {
        this(builder.context, builder.url, field("refresh_token", builder.refreshToken), builder.listener,
                builder.errorListener);
    }

    /** A POST of the given JSON body to the login URL, answered with a session. */
    LoginRequest(Context context, String url, JSONObject body, Listener<UserSession> listener,
                 ErrorListener errorListener) {
        super(context, url, listener, errorListener);
        this.body = body.toString();
    }

    /**
     * Builds a one-key object; for example, field("refresh_token", "r1") gives
     * {"refresh_token":"r1"}. A null value leaves the key out, giving {}. Callers may keep adding
     * keys to the returned object.
     */
    static JSONObject field(String name, String value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException e) {
            // With a non-null name and a string value, put does not throw here.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() {
        return body;
    }

    @Override
    protected UserSession parseJSON(JSONObject json) throws JSONException {
        return UserSession.fromJson(json);
    }

    public static class Builder {
        private Context context;
        private String url;
        private String refreshToken;
        private Listener<UserSession> listener;
        private ErrorListener errorListener;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public Builder withListener(Listener<UserSession> listener) {
            this.listener = listener;
            return this;
        }

        public Builder withErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LoginRequest build() {
            return new LoginRequest(this);
        }
    }
}
