package com.valrorio.appviewer.events;

/**
 * Sets the host's loading state: start() shows the loading indicator, finished() clears it.
 */
public class ClearStateEvent extends BaseEvent {
    private final boolean loading;

    private ClearStateEvent(boolean loading) {
        this.loading = loading;
    }

    public static ClearStateEvent start() {
        return new ClearStateEvent(true);
    }

    public static ClearStateEvent finished() {
        return new ClearStateEvent(false);
    }

    public boolean isLoading() {
        return loading;
    }
}
