package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserSession;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with email and password: POST {"email","password"} to the login URL.
 */
public class CredentialLoginRequest extends MeridianJSONRequest<UserSession> {
    private final String email;
    private final String password;

    private CredentialLoginRequest(Builder builder) {
        super(builder.context, builder.url, builder.listener, builder.errorListener);
        this.email = builder.email;
        this.password = builder.password;
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() {
        try {
            return new JSONObject().put("email", email).put("password", password).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected UserSession parseJSON(JSONObject json) throws JSONException {
        return UserSession.fromJson(json);
    }

    public static class Builder {
        private Context context;
        private String url;
        private String email;
        private String password;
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

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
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

        public CredentialLoginRequest build() {
            return new CredentialLoginRequest(this);
        }
    }
}
