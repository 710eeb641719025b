package com.valrorio.appviewer.events;

/**
 * A search query typed into a search field.
 */
public class SearchEvent extends BaseEvent {
    private final String query;

    private SearchEvent(String query) {
        this.query = query;
    }

    public static SearchEvent create(String query) {
        return new SearchEvent(query);
    }

    public String getQuery() {
        return query;
    }
}
