package com.valrorio.appviewer.models;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

import java.util.Locale;

/**
 * One kind of amenity of an app (restrooms, parking...): its type, display name and colour.
 */
public class Facility {

    /**
     * The facility types; placemark and facility JSON name them in lower case ("restroom").
     * ASSET stands for tags, GENERIC for any other placemark type.
     */
    public enum Type {
        GENERIC, ASSET, CAFE, RESTROOM, ELEVATOR, ENTRANCE, CLASSROOM, PARKING, ATM, INFORMATION;

        /**
         * The type of a JSON type value, GENERIC when it is none of these.
         */
        public static Type fromValue(String value) {
            if (value != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return GENERIC;
        }

        /**
         * The string resource "facility_icon_&lt;type&gt;" that holds the type's icon-font glyph, or
         * 0 when the type has no icon.
         */
        public int getIconResource(Context context) {
            return context.getResources().getIdentifier("facility_icon_" + name().toLowerCase(Locale.US),
                    "string", context.getPackageName());
        }
    }

    private Type type;
    private String name;
    private int color;

    public static Facility fromJson(JSONObject json) {
        Facility facility = new Facility();
        facility.type = Type.fromValue(json.optString("type"));
        facility.name = json.optString("name");
        facility.color = parseColor(json.optString("color"), Color.GRAY);
        return facility;
    }

    /**
     * A "#rrggbb" colour, or the fallback when the text is empty or no colour.
     */
    static int parseColor(String color, int fallback) {
        if (color == null || color.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
