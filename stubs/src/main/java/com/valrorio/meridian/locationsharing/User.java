// Stand-in for the maker's location-sharing SDK: the location-sharing user, parsed from the
// server replacement's JSON {"key","first_name","last_name","full_name","photo_url"}.
package com.valrorio.meridian.locationsharing;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private final JSONObject json;

    protected User(JSONObject json) {
        this.json = json;
    }

    public static User fromJSON(JSONObject json) throws JSONException {
        if (!json.has("key")) throw new JSONException("No key");
        return new User(json);
    }

    /** The JSON this user was parsed from, for storing it and reading it back with fromJSON. */
    public JSONObject getJSON() {
        return json;
    }

    public String getKey() {
        return json.optString("key");
    }

    public String getPhotoURL() {
        return json.isNull("photo_url") ? null : json.optString("photo_url", null);
    }

    String getFirstName() {
        return json.isNull("first_name") ? null : json.optString("first_name", null);
    }

    String getLastName() {
        return json.isNull("last_name") ? null : json.optString("last_name", null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && o.getClass() == getClass() && getKey().equals(((User) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
