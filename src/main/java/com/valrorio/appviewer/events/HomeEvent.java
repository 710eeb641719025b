package com.valrorio.appviewer.events;

/**
 * Posted by a (non full-screen) screen as it resumes: the host shows its home navigation.
 */
public class HomeEvent extends BaseEvent {

    public static HomeEvent create() {
        return new HomeEvent();
    }
}
