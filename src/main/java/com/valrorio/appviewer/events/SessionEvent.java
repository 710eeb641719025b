package com.valrorio.appviewer.events;

/**
 * Posted when the session is over (signed out, expired, offline or no longer initialized): the
 * host goes back to startup.
 */
public class SessionEvent extends BaseEvent {

    public static SessionEvent create() {
        return new SessionEvent();
    }
}
