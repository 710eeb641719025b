// Stand-in for the maker's SDK: the paged placemark list of an app, filtered by a query such as
// "map=<id>" or "category=<type>", as the map view and directions load it.
package com.valrorio.meridian.editor;

import android.content.Context;

import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkListRequest extends MeridianJSONRequest<List<Placemark>> {
    private final String appId;

    public PlacemarkListRequest(Context context, String appId, String query, PageListener<List<Placemark>> listener,
                                ErrorListener errorListener) {
        super(context, "apps/" + android.net.Uri.encode(appId) + "/placemarks?" + query, listener, errorListener);
        this.appId = appId;
    }

    @Override
    protected List<Placemark> parseJSON(JSONObject json) throws JSONException {
        List<Placemark> page = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            page.add(Placemark.fromJSONObject(results.getJSONObject(i), appId));
        }
        return page;
    }
}
