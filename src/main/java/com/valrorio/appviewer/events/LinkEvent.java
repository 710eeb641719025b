package com.valrorio.appviewer.events;

import com.valrorio.appviewer.models.Link;

/**
 * Asks the host to open a link's target (the screen for its Link.Kind), optionally animated from
 * the view that was tapped.
 */
public class LinkEvent extends BaseEvent {
    private final Link link;
    private boolean animated;

    private LinkEvent(Link link) {
        this.link = link;
    }

    public static LinkEvent create(Link link) {
        return new LinkEvent(link);
    }

    public LinkEvent withAnimation() {
        animated = true;
        return this;
    }

    public LinkEvent fromView(android.view.View view) {
        return this;
    }

    public Link getLink() {
        return link;
    }

    public boolean isAnimated() {
        return animated;
    }
}
