/*
 * Builds a GET for one app and hands the parsed AppItem to the listener. The Builder collects
 * either an id or a domain, and the constructor picks the path from them. The base class attaches
 * the bearer token of the session current at build().
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.app.AppItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one app (location): GET apps/{appId}, or GET apps/by-domain/{domain} when only its domain
 * (URL name) is known.
 */
public class AppRequest extends BearerJSONRequest<AppItem> {

    private AppRequest(Builder builder) {
        // appId wins when both are set. Each segment goes through Uri.encode, so appId "a1" gives
        // apps/a1 and domain "my/site" gives apps/by-domain/my%2Fsite, keeping a slash in the
        // domain inside one segment.
        super(builder.context, builder.appId != null ? appPath(builder.appId) : appPath("by-domain", builder.domain),
                builder.listener, builder.errorListener);
    }

    @Override
    protected AppItem parseJSON(JSONObject json) throws JSONException {
        return AppItem.fromJson(json);
    }

    public static class Builder {
        private String appId;
        private String domain;
        private Context context;
        private Listener<AppItem> listener;
        private ErrorListener errorListener;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<AppItem> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public AppRequest build() {
            return new AppRequest(this);
        }
    }
}
