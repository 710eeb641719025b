/*
 * Wraps a permission request's code and grant results for the screens that asked; create() builds
 * it, and the getters return the values as they were passed.
 */
package com.valrorio.appviewer.events;

/**
 * A permission request's result, passed on to the screens that asked.
 */
public class PermissionResultEvent extends BaseEvent {
    private final int requestCode;
    private final int[] grantResults;

    private PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.grantResults = grantResults;
    }

    public static PermissionResultEvent create(int requestCode, String[] permissions, int[] grantResults) {
        return new PermissionResultEvent(requestCode, permissions, grantResults);
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the stored array itself, so any reader that changes it changes it for every other
     * reader.
     */
    public int[] getGrantResults() {
        return grantResults;
    }
}
