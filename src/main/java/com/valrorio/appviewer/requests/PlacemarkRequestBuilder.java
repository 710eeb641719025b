/*
 * Builds a GET for the placemarks of one category and turns each reply's results array into
 * WhitelabelPlacemark objects. It calls the PageListener constructor of the base, so results go to
 * a page listener rather than a plain one. The app id read from the key is stored for parsing and
 * matches the one in the path.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the placemarks of one category, page by page: GET apps/{appId}/placemarks?category=...
 */
public class PlacemarkRequestBuilder extends BearerJSONRequest<List<WhitelabelPlacemark>> {
    private final String appId;

    private PlacemarkRequestBuilder(Builder builder) {
        // The category is encoded as one query value, so "food & drink" in app "a1" gives
        // apps/a1/placemarks?category=food%20%26%20drink, and the ampersand cannot start a new
        // parameter.
        super(builder.context, appPath(builder.appKey.getId(), "placemarks") + "?category=" + Uri.encode(builder.category),
                builder.listener, builder.errorListener);
        this.appId = builder.appKey.getId();
    }

    @Override
    protected List<WhitelabelPlacemark> parseJSON(JSONObject json) throws JSONException {
        List<WhitelabelPlacemark> placemarks = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            // Each item is parsed with this request's app id, so every placemark in a page carries
            // the app it was requested from. A missing results array throws JSONException.
            placemarks.add(WhitelabelPlacemark.fromJson(results.getJSONObject(i), appId));
        }
        return placemarks;
    }

    public static class Builder {
        private EditorKey appKey;
        private String category;
        private Context context;
        private PageListener<List<WhitelabelPlacemark>> listener;
        private ErrorListener errorListener;

        public Builder setEditorKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(PageListener<List<WhitelabelPlacemark>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PlacemarkRequestBuilder build() {
            return new PlacemarkRequestBuilder(this);
        }
    }
}
