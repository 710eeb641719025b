// Stand-in for the maker's SDK: the base of requests whose response is a JSON object.
package com.valrorio.meridian.requests;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MeridianJSONRequest<T> extends MeridianRequest<T> {

    protected MeridianJSONRequest(Context context, String url, Listener<T> listener, ErrorListener errorListener) {
        super(context, url, listener, errorListener);
    }

    protected MeridianJSONRequest(Context context, String url, PageListener<T> pageListener,
                                  ErrorListener errorListener) {
        super(context, url, pageListener, errorListener);
    }

    /** An empty body (as of 204 No Content) is read as an empty object. */
    @Override
    protected T parseResponse(String body) throws Exception {
        return parseJSON(body.isEmpty() ? new JSONObject() : new JSONObject(body));
    }

    protected abstract T parseJSON(JSONObject json) throws JSONException;
}
