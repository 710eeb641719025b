// Stand-in for the maker's location-sharing SDK: a friend, i.e. a user plus
// {"sharing":bool,"location":{...}} from the server replacement.
package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend extends User {

    private Location location;

    private Friend(JSONObject json) {
        super(json);
        JSONObject locationJson = json.optJSONObject("location");
        location = locationJson != null ? new Location(locationJson) : null;
    }

    public static Friend fromJSON(JSONObject json) throws JSONException {
        if (!json.has("key")) throw new JSONException("No key");
        return new Friend(json);
    }

    public String getFullName() {
        String fullName = getJSON().isNull("full_name") ? null : getJSON().optString("full_name", null);
        if (fullName != null) return fullName;
        if (getFirstName() == null) return getLastName();
        return getLastName() == null ? getFirstName() : getFirstName() + " " + getLastName();
    }

    public boolean isSharing() {
        return getJSON().optBoolean("sharing");
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getPhotoUrl() {
        return getPhotoURL();
    }

    /** True when this friend shares a location with coordinates on the given map. */
    public boolean isInSameMapAndSharing(EditorKey mapKey) {
        return isSharing() && location != null && location.getMapKey() != null && location.getMapKey().equals(mapKey)
            && location.getX() != null && location.getY() != null;
    }

    /** The friend's initials in white on a circle of the given colour. */
    public Bitmap getInitialsBitmap(float width, float height, float textSize, int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);

        StringBuilder initials = new StringBuilder();
        String name = getFullName();
        if (name != null) {
            for (String part : name.trim().split("\\s+")) {
                if (!part.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(initials.toString(), width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
