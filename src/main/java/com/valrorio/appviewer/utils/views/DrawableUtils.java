package com.valrorio.appviewer.utils.views;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Colour helpers: tints of images, backgrounds and drawables, and the status bar colour.
 */
public class DrawableUtils {

    /**
     * Tints the image of an image view.
     */
    public static void tint(ImageView view, int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }

    /**
     * Tints the background of a view (a button's shape, a field's underline, an icon's circle).
     */
    public static void tint(View view, int color) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    public static void tint(Drawable drawable, int color) {
        DrawableCompat.setTint(drawable.mutate(), color);
    }

    public static void setBackgroundColor(View view, int color, int alpha) {
        tint(view, ColorUtils.setAlphaComponent(color, alpha));
    }

    /**
     * Multiplies the colour's brightness by factor.
     */
    public static int darken(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }
}
