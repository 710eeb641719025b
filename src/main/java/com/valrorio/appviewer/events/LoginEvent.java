package com.valrorio.appviewer.events;

/**
 * Posted once a password login has succeeded and its session is set.
 */
public class LoginEvent extends BaseEvent {
    private final String email;
    private final String password;

    private LoginEvent(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public static LoginEvent create(String email, String password) {
        return new LoginEvent(email, password);
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }
}
