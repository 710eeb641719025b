package com.valrorio.appviewer.utils;

import android.util.Patterns;

import com.valrorio.meridian.internal.util.Strings;

/**
 * Checks of user-facing strings such as configured URLs and contact details.
 */
public class StringUtils2 {

    /**
     * True for a web address such as "https://example.com/page"; false for null or empty text.
     */
    public static boolean isValidUrl(String url) {
        return !Strings.isNullOrEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * True for an address such as "name@example.com"; false for null or empty text.
     */
    public static boolean isValidEmail(String email) {
        return !Strings.isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
