package com.valrorio.appviewer.app;

import android.graphics.Color;

import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.OrganizationInfo;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An app: one location of the organisation, with its maps, facilities, colours and account
 * settings, as the server describes it.
 */
public class AppItem {
    private JSONObject json;
    private LocationInfo locationInfo;
    private LocationInfo location;
    private OrganizationInfo organization;
    private Theme colors;
    private AccountConfig accountConfig;
    private final List<MapInfo> maps = new ArrayList<>();
    private final List<Facility> facilities = new ArrayList<>();
    private String defaultMapId;

    public static AppItem fromJson(JSONObject json) throws JSONException {
        AppItem app = new AppItem();
        app.json = json;
        app.locationInfo = LocationInfo.fromJson(json);
        JSONObject location = json.optJSONObject("location");
        app.location = location != null ? LocationInfo.fromJson(location) : null;
        JSONObject organization = json.optJSONObject("organization");
        app.organization = organization != null ? OrganizationInfo.fromJson(organization) : null;
        JSONObject theme = json.optJSONObject("theme");
        app.colors = Theme.fromJson(theme != null ? theme : new JSONObject());
        JSONObject account = json.optJSONObject("account");
        app.accountConfig = AccountConfig.fromJson(account != null ? account : new JSONObject());
        JSONArray maps = json.optJSONArray("maps");
        if (maps != null) {
            for (int i = 0; i < maps.length(); i++) {
                app.maps.add(MapInfo.fromJSONObject(maps.getJSONObject(i)));
            }
        }
        JSONArray facilities = json.optJSONArray("facilities");
        if (facilities != null) {
            for (int i = 0; i < facilities.length(); i++) {
                app.facilities.add(Facility.fromJson(facilities.getJSONObject(i)));
            }
        }
        app.defaultMapId = json.optString("default_map");
        return app;
    }

    /**
     * The JSON the app was read from, for storing it.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * The app's own key, name, domain and state.
     */
    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    /**
     * The location group the app belongs to (its key is the organisation's default app key);
     * null when the server names none.
     */
    public LocationInfo getLocation() {
        return location;
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public Theme getColors() {
        return colors;
    }

    public AccountConfig getAccountConfig() {
        return accountConfig;
    }

    public List<MapInfo> getMaps() {
        return maps;
    }

    public List<Facility> getFacilities() {
        return facilities;
    }

    /**
     * The map named by "default_map", else the first map marked default, else the first map;
     * null for an app without maps.
     */
    public MapInfo getDefaultMap() {
        for (MapInfo map : maps) {
            if (map.getKey().getId().equals(defaultMapId)) {
                return map;
            }
        }
        for (MapInfo map : maps) {
            if (map.isDefaultMap()) {
                return map;
            }
        }
        return maps.isEmpty() ? null : maps.get(0);
    }

    /**
     * The app's options for the map view ("map_view_options"); null when it has none.
     */
    public JSONObject getMapViewOptions() {
        return json.optJSONObject("map_view_options");
    }

    public boolean isLocationSharingEnabled() {
        return locationInfo.isLocationSharingEnabled();
    }

    public boolean isSsoEnabled() {
        return json.optBoolean("sso_enabled", false);
    }

    /**
     * Whether users can have accounts (sign in) in this app.
     */
    public boolean hasAccounts() {
        return json.optBoolean("accounts_enabled", false);
    }

    /**
     * The app's colours ("theme"): primary, secondary and accent colours, from which the button,
     * tint and background colours default, plus the app's image and the style pages are shown in.
     */
    public static class Theme {
        private static final int DEFAULT_TEXT_COLOR = 0xFF424242;

        private int primaryColor;
        private int secondaryColor;
        private int accentColor;
        private int buttonColor;
        private int tintColor;
        private int backgroundColor;
        private int textColor = DEFAULT_TEXT_COLOR;
        private String imageUrl;
        private String innerStyle;

        /**
         * A theme of the two colours, for when no app is loaded.
         */
        public Theme(int primaryColor, int accentColor) {
            this.primaryColor = primaryColor;
            this.secondaryColor = primaryColor;
            this.accentColor = accentColor;
            this.buttonColor = accentColor;
            this.tintColor = primaryColor;
            this.backgroundColor = primaryColor;
        }

        static Theme fromJson(JSONObject json) {
            int primary = color(json, "primary_color", Color.BLACK);
            Theme theme = new Theme(primary, color(json, "accent_color", primary));
            theme.secondaryColor = color(json, "secondary_color", primary);
            theme.buttonColor = color(json, "button_color", theme.accentColor);
            theme.tintColor = color(json, "tint_color", primary);
            theme.backgroundColor = color(json, "background_color", primary);
            theme.textColor = color(json, "text_color", DEFAULT_TEXT_COLOR);
            theme.imageUrl = json.optString("image_url", null);
            theme.innerStyle = json.optString("inner_style", "");
            return theme;
        }

        private static int color(JSONObject json, String key, int fallback) {
            String value = json.optString(key);
            return value.isEmpty() ? fallback : Color.parseColor(value);
        }

        public int getPrimaryColor() {
            return primaryColor;
        }

        /**
         * The primary colour as "#RRGGBB", as web pages take it.
         */
        public String getPrimaryColorHex() {
            return hex(primaryColor);
        }

        public String getSecondaryColorHex() {
            return hex(secondaryColor);
        }

        private static String hex(int color) {
            return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
        }

        public int getAccentColor() {
            return accentColor;
        }

        public int getButtonColor() {
            return buttonColor;
        }

        public int getTintColor() {
            return tintColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getInnerStyle() {
            return innerStyle;
        }
    }

    /**
     * Where the app's account pages are, and how its login form is labelled.
     */
    public static class AccountConfig {
        private JSONObject json;

        static AccountConfig fromJson(JSONObject json) {
            AccountConfig config = new AccountConfig();
            config.json = json;
            return config;
        }

        private String string(String key) {
            return json.optString(key, null);
        }

        public String getLoginUrl() {
            return string("login_url");
        }

        public String getLogoutUrl() {
            return string("logout_url");
        }

        public String getAccountInfoUrl() {
            return string("account_info_url");
        }

        public String getCreateAccountUrl() {
            return string("create_account_url");
        }

        public String getForgotPasswordUrl() {
            return string("forgot_password_url");
        }

        public String getLoginText() {
            return string("login_text");
        }

        /**
         * The name of the login field ("Email", "Username"...); its hint is the string resource
         * account_&lt;name&gt;_hint.
         */
        public String getLoginFieldName() {
            return string("login_field_name");
        }
    }
}
