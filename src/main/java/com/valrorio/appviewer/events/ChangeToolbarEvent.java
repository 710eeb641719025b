package com.valrorio.appviewer.events;

/**
 * Asks the host to draw its toolbar in the given style; posted by each screen as it resumes.
 */
public class ChangeToolbarEvent extends BaseEvent {

    public enum ToolbarStyle {
        SOLID
    }

    private final ToolbarStyle style;

    private ChangeToolbarEvent(ToolbarStyle style) {
        this.style = style;
    }

    public static ChangeToolbarEvent withStyle(ToolbarStyle style) {
        return new ChangeToolbarEvent(style);
    }

    public ToolbarStyle getStyle() {
        return style;
    }
}
