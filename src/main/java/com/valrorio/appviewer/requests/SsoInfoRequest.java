/*
 * Builds a GET for an app's sso path and turns each reply's results array into AppSettings objects
 * in reply order. It calls the PageListener constructor of the base and passes no Context. Its
 * builder takes neither a Context nor a plain listener. The base attaches the session token held
 * at build().
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an app's single sign-on settings, page by page: GET apps/{appId}/sso.
 */
public class SsoInfoRequest extends BearerJSONRequest<List<AppSettings>> {

    private SsoInfoRequest(Builder builder) {
        // App "a1" gives apps/a1/sso; the app id is Uri.encode'd as one segment.
        super(null, appPath(builder.appId, "sso"), builder.pageListener, builder.errorListener);
    }

    @Override
    protected List<AppSettings> parseJSON(JSONObject json) throws JSONException {
        List<AppSettings> settings = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // Items are parsed one by one; a missing results array or a non-object item throws
            // JSONException.
            settings.add(AppSettings.fromJson(results.getJSONObject(i)));
        }
        return settings;
    }

    public static class Builder {
        private String appId;
        private PageListener<List<AppSettings>> pageListener;
        private ErrorListener errorListener;

        /** The caller passes false as the flag; the settings are always those of the app. */
        public Builder setAppId(String appId, boolean flag) {
            this.appId = appId;
            return this;
        }

        public Builder setPageListener(PageListener<List<AppSettings>> pageListener) {
            this.pageListener = pageListener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public SsoInfoRequest build() {
            return new SsoInfoRequest(this);
        }
    }
}
