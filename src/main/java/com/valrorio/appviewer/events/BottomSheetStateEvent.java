package com.valrorio.appviewer.events;

/**
 * Reports a new state of the host's bottom sheet (one of the BottomSheetBehavior STATE_ values).
 */
public class BottomSheetStateEvent extends BaseEvent {
    private final int state;

    private BottomSheetStateEvent(int state) {
        this.state = state;
    }

    public static BottomSheetStateEvent create(int state) {
        return new BottomSheetStateEvent(state);
    }

    public int getState() {
        return state;
    }
}
