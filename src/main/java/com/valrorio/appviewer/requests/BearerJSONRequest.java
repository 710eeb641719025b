package com.valrorio.appviewer.requests;

import android.content.Context;
import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import java.util.List;
import java.util.Map;

/**
 * Base of the app's own JSON requests. While a user is signed in, the session's access token is
 * sent as "Authorization: Bearer <token>". The token is taken when the request is built, so a
 * logout right after sending still goes out with it.
 */
public abstract class BearerJSONRequest<T> extends MeridianJSONRequest<T> {
    private final String accessToken = MeridianApplication.getUserProfile() != null
            ? MeridianApplication.getUserProfile().getAccessToken() : null;

    protected BearerJSONRequest(Context context, String url, Listener<T> listener, ErrorListener errorListener) {
        super(context, url, listener, errorListener);
    }

    protected BearerJSONRequest(Context context, String url, PageListener<T> pageListener, ErrorListener errorListener) {
        super(context, url, pageListener, errorListener);
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = super.getHeaders();
        if (!Strings.isNullOrEmpty(accessToken)) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        return headers;
    }

    /** "apps/<appId>/<path>", e.g. appPath("a1", "pages", "p1") gives "apps/a1/pages/p1". */
    static String appPath(String appId, String... segments) {
        StringBuilder path = new StringBuilder("apps/").append(Uri.encode(appId));
        for (String segment : segments) {
            path.append('/').append(Uri.encode(segment));
        }
        return path.toString();
    }

    /** Joins ids with commas, each URL-encoded. */
    static String idList(List<String> ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(Uri.encode(id));
        }
        return list.toString();
    }
}
