/*
 * Builds a GET for the account info URL the caller supplies and turns the JSON reply into a
 * UserInfo. The Builder only gathers the four constructor arguments, and build() passes them
 * straight through. Being a BearerJSONRequest, the request carries the session token held when
 * build() is called, if there is one.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.user.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the signed-in user's account info from the app's account info URL.
 */
public class AccountInfoRequest extends BearerJSONRequest<UserInfo> {

    private AccountInfoRequest(Builder builder) {
        // The url is passed to the base unchanged; no apps/ path is built here, unlike the
        // app-scoped requests.
        super(builder.context, builder.url, builder.listener, builder.errorListener);
    }

    @Override
    protected UserInfo parseJSON(JSONObject json) throws JSONException {
        // The reply object itself is the user; no results array is unwrapped.
        return UserInfo.fromJson(json);
    }

    public static class Builder {
        private String url;
        private Context context;
        private Listener<UserInfo> listener;
        private ErrorListener errorListener;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<UserInfo> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AccountInfoRequest build() {
            return new AccountInfoRequest(this);
        }
    }
}
