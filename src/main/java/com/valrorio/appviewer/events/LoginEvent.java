package com.valrorio.appviewer.events;

/**
 * Posted once a password login has succeeded and its session is set.
 */
public class LoginEvent extends BaseEvent {

    private LoginEvent() {
    }

    public static LoginEvent create(String email, String password) {
        return new LoginEvent();
    }
}
