package com.valrorio.appviewer.utils;

import com.valrorio.meridian.internal.util.Strings;

import java.util.Collection;
import java.util.Iterator;

public class StringUtils extends Strings {

    public static String join(Collection<?> collection, String separator)
    {
        return collection == null ? "" : join(collection.iterator(), separator);
    }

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


}
