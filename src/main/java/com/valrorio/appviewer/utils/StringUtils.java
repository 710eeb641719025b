/*
 * Adds join helpers and URL and email checks to the Meridian Strings utilities. The checks rely on
 * the inherited isNullOrEmpty.
 */
package com.valrorio.appviewer.utils;

import android.util.Patterns;

import com.valrorio.meridian.internal.util.Strings;

import java.util.Collection;
import java.util.Iterator;

public class StringUtils extends Strings {

    public static String join(Collection<?> collection, String separator)
    {
        // A null collection gives "", the same result as an empty one.
        return collection == null ? "" : join(collection.iterator(), separator);
    }

    /**
     * Null elements add nothing but keep their separators, so [a, null, b] with "," gives "a,,b".
     * A null separator joins the elements with nothing between them.
     */
    public static String join(Iterator<?> iterator, String separator)
    {
        if(iterator == null || !iterator.hasNext())
        {
            return "";
        }
        Object first = iterator.next();
        StringBuilder builder = new StringBuilder(256);
        if(first != null)
        {
            builder.append(first);
        }
        while(iterator.hasNext())
        {
            if(separator != null)
            {
                builder.append(separator);
            }
            Object next = iterator.next();
            if(next != null)
            {
                builder.append(next);
            }
        }
        return builder.toString();
    }

    /**
     * Unlike the iterator join, this one prints null entries as "null": ["a", null] with "," gives
     * "a,null". An empty array gives "", and a null array throws.
     */
    public static String join(String[] arr, String delimeter){
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(String s: arr){
            if(!first){
                sb.append(delimeter);
            }
            first = false;
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * True for a web address such as "https://example.com/page"; false for null or empty text.
     */
    public static boolean isValidUrl(String url) {
        // Both checks trim before matching, so surrounding whitespace does not make them fail.
        return !isNullOrEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * True for an address such as "name@example.com"; false for null or empty text.
     */
    public static boolean isValidEmail(String email) {
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

}
