/*
 * Wraps an app's OpenID Connect settings JSON and reads each field from it on each call, so the
 * getters follow whatever the held object contains.
 */
package com.valrorio.appviewer.models;

import org.json.JSONObject;

/**
 * The OpenID Connect (SSO) settings of an app.
 */
public class AppSettings {
    private final JSONObject json;

    private AppSettings(JSONObject json) {
        this.json = json;
    }

    public static AppSettings fromJson(JSONObject json) {
        return new AppSettings(json);
    }

    /**
     * The settings as received, for passing on and storing.
     */
    public JSONObject getJson() {
        return json;
    }

    public String getClientId() {
        // With a null fallback, an absent key yields null rather than an empty string, so callers
        // must check each value before use.
        return json.optString("client_id", null);
    }

    public String getAuthorizationEndpoint() {
        return json.optString("authorization_endpoint", null);
    }

    public String getTokenEndpoint() {
        return json.optString("token_endpoint", null);
    }

    public String getUserInfoEndpoint() {
        return json.optString("userinfo_endpoint", null);
    }

    public String getPublicKeyEndpoint() {
        return json.optString("public_key_endpoint", null);
    }

    @Override
    public String toString() {
        // Shows only the client id and authorization endpoint; the other endpoints are left out.
        return "AppSettings{clientId='" + getClientId() + "', authorizationEndpoint='" + getAuthorizationEndpoint() + "'}";
    }
}
