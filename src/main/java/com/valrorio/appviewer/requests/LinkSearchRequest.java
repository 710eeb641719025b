/*
 * Builds a search GET for one app and turns the reply's results array into Link objects in reply
 * order. All URL assembly sits in Builder.buildPath, which the constructor calls once, so the
 * builder's state at build() is what gets sent. The base attaches the session token held at that
 * moment.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.Link;
import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches an app and returns the hits as links:
 * GET apps/{appId}/search?q=...&suggestions=true|false[&limit=n][&name=value...].
 */
public class LinkSearchRequest extends BearerJSONRequest<List<Link>> {

    private LinkSearchRequest(Builder builder) {
        super(builder.context, builder.buildPath(), builder.listener, builder.errorListener);
    }

    @Override
    protected List<Link> parseJSON(JSONObject json) throws JSONException {
        List<Link> links = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            links.add(Link.fromJson(results.getJSONObject(i)));
        }
        return links;
    }

    public static class Builder {
        private EditorKey appKey;
        private String query;
        private int limit;
        private boolean suggestions;
        /**
         * LinkedHashMap keeps params in the order they were added, and that is their order in the
         * URL; adding a name again replaces its value but keeps its first position.
         */
        private Map<String, Object> params = new LinkedHashMap<>();
        private Context context;
        private Listener<List<Link>> listener;
        private ErrorListener errorListener;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /** The most hits returned; 0 leaves it to the server. */
        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setSuggestions(boolean suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        /** An extra query parameter, sent as name=value. */
        public Builder addParam(String name, Object value) {
            params.put(name, value);
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<List<Link>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public LinkSearchRequest build() {
            return new LinkSearchRequest(this);
        }

        String buildPath() {
            // q and suggestions are always sent, and a null query becomes an empty q=. appKey must
            // be set or getId() throws a NullPointerException.
            StringBuilder path = new StringBuilder(appPath(appKey.getId(), "search"))
                    .append("?q=").append(Uri.encode(query != null ? query : ""))
                    .append("&suggestions=").append(suggestions);
            // Only a positive limit is sent, so 0 and negative values leave the limit to the
            // server.
            if (limit > 0) {
                path.append("&limit=").append(limit);
            }
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Each name and each value is Uri.encode'd after String.valueOf. For example, app
                // "a1", query "cafe bar", suggestions true, limit 5 and addParam("floor", 2) give
                // apps/a1/search?q=cafe%20bar&suggestions=true&limit=5&floor=2.
                path.append('&').append(Uri.encode(param.getKey())).append('=').append(Uri.encode(String.valueOf(param.getValue())));
            }
            return path.toString();
        }
    }
}
