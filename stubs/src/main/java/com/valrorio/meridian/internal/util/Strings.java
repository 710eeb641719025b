// Stand-in for the maker's SDK: string helpers (internal.util).
package com.valrorio.meridian.internal.util;

public class Strings {

    public Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
