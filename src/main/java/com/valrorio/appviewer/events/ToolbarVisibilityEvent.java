package com.valrorio.appviewer.events;

/**
 * Tells the host whether its navigation is shown and whether the screen is full screen.
 */
public class ToolbarVisibilityEvent extends BaseEvent {
    private final boolean visible;
    private final boolean fullScreen;

    private ToolbarVisibilityEvent(boolean visible, boolean fullScreen) {
        this.visible = visible;
        this.fullScreen = fullScreen;
    }

    public static ToolbarVisibilityEvent create(boolean navigationVisible) {
        return new ToolbarVisibilityEvent(navigationVisible, false);
    }

    /**
     * True hides the navigation and lets the screen use the whole window.
     */
    public static ToolbarVisibilityEvent createFullScreen(boolean fullScreen) {
        return new ToolbarVisibilityEvent(!fullScreen, fullScreen);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }
}
