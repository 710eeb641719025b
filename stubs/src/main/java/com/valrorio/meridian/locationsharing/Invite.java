// Stand-in for the maker's location-sharing SDK: an invite, parsed from {"key","share_url","created"}.
package com.valrorio.meridian.locationsharing;

import org.json.JSONObject;

public class Invite {

    private final String shareUrl;

    Invite(JSONObject json) {
        shareUrl = json.optString("share_url", null);
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
