/*
 * Builds a GET for one placemark of an app and parses the reply into a WhitelabelPlacemark. The
 * app id is read from the key given to setParentKey twice: once for the path and once into a field
 * that parseJSON passes to WhitelabelPlacemark.fromJson. The parsed placemark therefore receives
 * the same app id the URL used.
 */
package com.valrorio.appviewer.requests;

import android.content.Context;

import com.valrorio.appviewer.models.WhitelabelPlacemark;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one placemark: GET apps/{appId}/placemarks/{placemarkId}.
 */
public class PlacemarkRequest extends BearerJSONRequest<WhitelabelPlacemark> {
    private final String appId;

    private PlacemarkRequest(Builder builder) {
        // App "a1" and placemark "pm7" give apps/a1/placemarks/pm7. Each segment is Uri.encode'd,
        // and a missing app key throws a NullPointerException here.
        super(builder.context, appPath(builder.appKey.getId(), "placemarks", builder.placemarkId), builder.listener, builder.errorListener);
        this.appId = builder.appKey.getId();
    }

    @Override
    protected WhitelabelPlacemark parseJSON(JSONObject json) throws JSONException {
        // The reply object itself is the placemark; no results array is unwrapped.
        return WhitelabelPlacemark.fromJson(json, appId);
    }

    public static class Builder {
        private EditorKey appKey;
        private String placemarkId;
        private Context context;
        private Listener<WhitelabelPlacemark> listener;
        private ErrorListener errorListener;

        /** The app key, the placemark key's grandparent. */
        public Builder setParentKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkId(String placemarkId) {
            this.placemarkId = placemarkId;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(Listener<WhitelabelPlacemark> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public PlacemarkRequest build() {
            return new PlacemarkRequest(this);
        }
    }
}
