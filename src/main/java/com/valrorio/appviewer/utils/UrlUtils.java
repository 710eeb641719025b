/*
 * Extracts the path segment that follows a given name in a URL or path. Returns null when the name
 * is absent or nothing follows it.
 */
package com.valrorio.appviewer.utils;

public class UrlUtils {

    public static String getSegmentAfter(String str, String s) {
        if (StringUtils.isNullOrEmpty(str)) {
            return null;
        }
        if (StringUtils.isNullOrEmpty(s)) {
            return null;
        }
        if (!str.contains(s)) {
            return null;
        }

        int startIndex = str.indexOf(s);
        // nothing follows the name
        if (startIndex + s.length() + 1 > str.length()) {
            return null;
        }
        // Skips the name plus one separator character, so "/maps/123/edit" with "maps" gives
        // "123".
        String segment = str.substring(startIndex + s.length() + 1);

        if (segment.contains("/")) {
            startIndex = segment.indexOf("/");
            segment = segment.substring(0, startIndex);
        }

        return segment;
    }
}
