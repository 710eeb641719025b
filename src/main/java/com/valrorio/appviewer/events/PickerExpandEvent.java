package com.valrorio.appviewer.events;

/**
 * Asks the map screen to expand its map (level) picker.
 */
public class PickerExpandEvent extends BaseEvent {

    public static PickerExpandEvent create() {
        return new PickerExpandEvent();
    }
}
