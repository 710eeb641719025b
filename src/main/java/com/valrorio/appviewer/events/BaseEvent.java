package com.valrorio.appviewer.events;

import org.greenrobot.eventbus.EventBus;

/**
 * An event posted on the default EventBus. post() may be called from any thread; MAIN-mode
 * subscribers then receive it on the main thread.
 */
public abstract class BaseEvent {

    public void post() {
        EventBus.getDefault().post(this);
    }
}
