package com.valrorio.appviewer.utils.filter;

import com.valrorio.appviewer.models.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers: filtering by a predicate and new lists.
 */
public class ListFilter {

    public interface Predicate<T> {
        boolean matches(T item);
    }

    /**
     * A new list of the items that match, in their order; the given list is left as it is.
     */
    public static <T> List<T> filter(List<T> items, Predicate<T> predicate) {
        List<T> result = newList();
        if (items != null) {
            for (T item : items) {
                if (predicate.matches(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    public static <T> List<T> newList() {
        return new ArrayList<>();
    }

    /**
     * The links a search shows when it finds nothing. The app configures none, so the list is
     * empty and the search shows its categories instead.
     */
    public static List<Link> getDefaultLinks() {
        return newList();
    }
}
