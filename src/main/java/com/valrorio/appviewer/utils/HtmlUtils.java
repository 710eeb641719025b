package com.valrorio.appviewer.utils;

import android.content.Context;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.app.AppItem;

import java.util.Locale;

/**
 * Builds the HTML documents web views show for page and placemark texts.
 */
public class HtmlUtils {

    /**
     * Wraps an HTML fragment in a page sized for the device, in the app's text and link colours.
     */
    public static String formatHtml(Context context, String html) {
        AppItem.Theme theme = ((MeridianApplication) context.getApplicationContext()).getThemeColors();
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{margin:0;padding:8px;font-family:sans-serif;color:" + hex(theme.getTextColor()) + ";}"
                + "a{color:" + theme.getPrimaryColorHex() + ";}img{max-width:100%;height:auto;}</style>"
                + "</head><body>" + (html != null ? html : "") + "</body></html>";
    }

    private static String hex(int color) {
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
