/*
 * Builds one GET for several placemarks by id and parses each result with
 * Placemark.fromJSONObject, passing along the app id taken from the editor key. The id list both
 * fills the ids parameter and sets page_size, so the results fit in one page. The base attaches
 * the session token held at build().
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the placemarks with the given ids: GET apps/{appId}/placemarks?ids=a,b in one page of
 * results. The ids are read when the request is built.
 */
public class PlacemarksRequest extends BearerJSONRequest<List<Placemark>> {
    private final String appId;

    private PlacemarksRequest(Builder builder) {
        // Ids ["x","y"] in app "a1" give apps/a1/placemarks?ids=x,y&page_size=2. An empty list
        // gives ids= with page_size=1, because max keeps the size above 0.
        super(builder.context, appPath(builder.appKey.getId(), "placemarks") + "?ids=" + idList(builder.placemarkIds)
                + "&page_size=" + Math.max(1, builder.placemarkIds.size()), builder.listener, builder.errorListener);
        // Kept so parseJSON can give each placemark the same app id the URL used.
        this.appId = builder.appKey.getId();
    }

    @Override
    protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
        List<Placemark> placemarks = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            placemarks.add(Placemark.fromJSONObject(results.getJSONObject(i), appId));
        }
        return placemarks;
    }

    public static class Builder {
        private EditorKey appKey;
        /**
         * Defaults to an empty list, so build() works without setPlacemarkIds; the list set here
         * is stored as given rather than copied.
         */
        private List<String> placemarkIds = new ArrayList<>();
        private Context context;
        private Listener<List<Placemark>> listener;
        private ErrorListener errorListener;

        public Builder setEditorKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkIds(List<String> placemarkIds) {
            this.placemarkIds = placemarkIds;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<List<Placemark>> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PlacemarksRequest build() {
            return new PlacemarksRequest(this);
        }
    }
}
