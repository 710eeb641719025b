package com.valrorio.appviewer.events;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.locationsharing.Friend;

/**
 * Asks the host to show the bottom-sheet callout for a map marker, to hide it, or (UPDATE) to fit
 * the sheet to whether the shown callout has content below its header.
 */
public class CalloutEvent extends BaseEvent {

    public enum Type {
        PLACEMARK, TAG, FRIEND, LOCATION, DISMISS, UPDATE
    }

    private final Type type;
    private String title;
    private Placemark placemark;
    private String mac;
    private Friend friend;
    private String details;
    private boolean hasContent;

    private CalloutEvent(Type type) {
        this.type = type;
    }

    public static CalloutEvent dismiss() {
        return new CalloutEvent(Type.DISMISS);
    }

    public static CalloutEvent forPlacemark(String title, Placemark placemark) {
        CalloutEvent event = new CalloutEvent(Type.PLACEMARK);
        event.title = title;
        event.placemark = placemark;
        return event;
    }

    public static CalloutEvent forTag(String title, String mac) {
        CalloutEvent event = new CalloutEvent(Type.TAG);
        event.title = title;
        event.mac = mac;
        return event;
    }

    public static CalloutEvent forFriend(Friend friend) {
        CalloutEvent event = new CalloutEvent(Type.FRIEND);
        event.friend = friend;
        return event;
    }

    public static CalloutEvent forLocation(String title, String details) {
        CalloutEvent event = new CalloutEvent(Type.LOCATION);
        event.title = title;
        event.details = details;
        return event;
    }

    /**
     * Posted by the shown callout: false keeps the sheet at its collapsed (header only) height.
     */
    public static CalloutEvent create(boolean hasContent) {
        CalloutEvent event = new CalloutEvent(Type.UPDATE);
        event.hasContent = hasContent;
        return event;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public String getMac() {
        return mac;
    }

    public Friend getFriend() {
        return friend;
    }

    public String getDetails() {
        return details;
    }

    public boolean hasContent() {
        return hasContent;
    }
}
