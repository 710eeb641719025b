/*
 * Reuses LoginRequest's POST method and UserSession parsing and differs only in the body. The
 * builder's email and password become a JSON object once, in the constructor, and LoginRequest
 * keeps it as a string. LoginRequest does not extend BearerJSONRequest, so this code adds no
 * Authorization header.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in with email and password: POST {"email","password"} to the login URL.
 */
public class CredentialLoginRequest extends LoginRequest {

    private CredentialLoginRequest(Builder builder) {
        super(builder.context, builder.url, withPassword(builder.email, builder.password), builder.listener,
                builder.errorListener);
    }

    private static JSONObject withPassword(String email, String password) {
        try {
            return field("email", email).put("password", password);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, and neither can occur with
            // these fixed names and string values, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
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
