package com.valrorio.appviewer.events;

/**
 * Tells the host whether its navigation is shown and whether the screen is full screen.
 */
public class ToolbarVisibilityEvent extends BaseEvent {
    private final boolean fullScreen;

    private ToolbarVisibilityEvent(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public static ToolbarVisibilityEvent create(boolean navigationVisible) {
        return new ToolbarVisibilityEvent(false);
    }

    /**
     * True hides the navigation and lets the screen use the whole window.
     */
    public static ToolbarVisibilityEvent createFullScreen(boolean fullScreen) {
        return new ToolbarVisibilityEvent(fullScreen);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
