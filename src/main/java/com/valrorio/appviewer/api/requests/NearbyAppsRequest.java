/*
 * Builds a GET request for an organisation's apps near a location. The setters only store values;
 * build() joins them into a relative URL and wraps the listeners in a private BearerJSONRequest
 * subclass. That subclass parses the response body into AppItem objects.
 */
package com.valrorio.appviewer.api.requests;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.valrorio.appviewer.app.AppItem;
import com.valrorio.appviewer.requests.BearerJSONRequest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the apps (locations) of an organisation near a location, nearest first, page by page:
 * GET apps/nearby?org={orgId}&lat=&lng=. Set up like a builder; build() gives the request.
 */
public class NearbyAppsRequest {
    private EditorKey appKey;
    private Context context;
    private Location location;
    private MeridianRequest.PageListener<List<AppItem>> listener;
    private MeridianRequest.ErrorListener errorListener;

    /** The organisation's key. */
    public NearbyAppsRequest setAppKey(EditorKey appKey) {
        this.appKey = appKey;
        return this;
    }

    public NearbyAppsRequest setContext(Context context) {
        this.context = context;
        return this;
    }

    public NearbyAppsRequest setLocation(Location location) {
        this.location = location;
        return this;
    }

    public NearbyAppsRequest setListener(MeridianRequest.PageListener<List<AppItem>> listener) {
        this.listener = listener;
        return this;
    }

    public NearbyAppsRequest setErrorListener(MeridianRequest.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public MeridianRequest<List<AppItem>> build() {
        // appKey and location must both be set first or build() throws a NullPointerException.
        // Only the id is Uri-encoded; latitude and longitude are appended as Java doubles, so for
        // 30.6 and -96.3 the URL ends "&lat=30.6&lng=-96.3".
        String url = "apps/nearby?org=" + Uri.encode(appKey.getId())
                + "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
        // The listener is a PageListener, so results are handed over in pages rather than all at
        // once.
        return new Request(context, url, listener, errorListener);
    }

    private static class Request extends BearerJSONRequest<List<AppItem>> {
        Request(Context context, String url, PageListener<List<AppItem>> listener, ErrorListener errorListener) {
            super(context, url, listener, errorListener);
        }

        @Override
        protected List<AppItem> parseJSON(JSONObject json) throws JSONException {
            List<AppItem> apps = new ArrayList<>();
            // A response without a "results" array throws JSONException here instead of yielding
            // an empty list.
            JSONArray results = json.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                // Items keep the server's order, and one malformed entry fails the whole parse.
                apps.add(AppItem.fromJson(results.getJSONObject(i)));
            }
            return apps;
        }
    }
}
