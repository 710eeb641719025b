// Stand-in for the maker's location-sharing SDK: the error handed to LocationSharing callbacks.
package com.valrorio.meridian.locationsharing;

/**
 * Error codes: unknown, network, invalid_invite, invite_expired, already_friends, not_found,
 * unauthorized (the server's "error_code").
 */
public class LocationSharingException extends Exception {

    private final String errorCode;
    private final Throwable throwable;

    public LocationSharingException(String errorCode, Throwable throwable) {
        super(errorCode, throwable);
        this.errorCode = errorCode;
        this.throwable = throwable;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
