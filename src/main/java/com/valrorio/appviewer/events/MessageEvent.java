package com.valrorio.appviewer.events;

/**
 * Asks the host to show a text as its toolbar title.
 */
public class MessageEvent extends BaseEvent {
    private final String message;

    private MessageEvent(String message) {
        this.message = message;
    }

    public static MessageEvent create(String message) {
        return new MessageEvent(message);
    }

    public String getMessage() {
        return message;
    }
}
