// Stand-in for the maker's SDK: the shared SDK configuration (API base URI, custom HTTP headers, feature flags).
package com.valrorio.meridian;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Meridian {

    private static Meridian shared;

    private volatile Uri apiBaseUri;
    private volatile Map<String, String> customHttpHeaders = Collections.emptyMap();
    private String editorToken;
    private boolean appMakerEnabled = true;
    private boolean campaignsEnabled = true;
    private boolean showBlueDot = true;
    private boolean showCompass = true;
    private boolean showMaps = true;
    private boolean showTags = true;

    public static synchronized Meridian getShared() {
        if (shared == null) {
            shared = new Meridian();
        }
        return shared;
    }

    public String getSDKVersion() {
        return "stand-in";
    }

    /** The base that relative request urls are resolved against; kept with a trailing "/". */
    public void setAPIBaseUri(Uri uri) {
        String s = uri.toString();
        apiBaseUri = s.endsWith("/") ? uri : Uri.parse(s + "/");
    }

    public Uri getAPIBaseUri() {
        return apiBaseUri;
    }

    /** Tags are served by the same server as the rest of the API. */
    public Uri getTagsBaseUri() {
        return apiBaseUri;
    }

    public Map<String, String> getCustomHttpHeaders() {
        return customHttpHeaders;
    }

    public void setCustomHttpHeaders(Map<String, String> headers) {
        customHttpHeaders = headers == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(headers));
    }

    public String getEditorToken() {
        return editorToken;
    }

    public boolean appMakerEnabled() {
        return appMakerEnabled;
    }

    public boolean campaignsEnabled() {
        return campaignsEnabled;
    }

    public boolean showBlueDot() {
        return showBlueDot;
    }

    public boolean showCompass() {
        return showCompass;
    }

    public boolean showMaps() {
        return showMaps;
    }

    public boolean showTags() {
        return showTags;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
    }
}
