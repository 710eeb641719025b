/*
 * Reads an organisation's id, name, account flag and location sharing flag from JSON once, in
 * fromJson, into fields that nothing else changes.
 */
package com.valrorio.appviewer.models;

import org.json.JSONObject;

/**
 * The organisation an app belongs to.
 */
public class OrganizationInfo {
    private String id;
    private String name;
    private boolean accountEnabled;
    private boolean locationSharingEnabled;

    public static OrganizationInfo fromJson(JSONObject json) {
        OrganizationInfo info = new OrganizationInfo();
        // A missing id or name becomes an empty string rather than null, since optString without a
        // fallback returns "".
        info.id = json.optString("id");
        info.name = json.optString("name");
        // Absent flags read as false.
        info.accountEnabled = json.optBoolean("account_enabled", false);
        info.locationSharingEnabled = json.optBoolean("location_sharing_enabled", false);
        return info;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public boolean isLocationSharingEnabled() {
        return locationSharingEnabled;
    }
}
