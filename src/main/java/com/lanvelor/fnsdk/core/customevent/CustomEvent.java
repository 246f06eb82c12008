package com.lanvelor.fnsdk.core.customevent;

/**
 * The event types under which custom events are logged.
 */
public enum CustomEvent {
    GAME_LAUNCH("game_launch");

    private final String label;

    CustomEvent(String label) {
        this.label = label;
    }

    /**
     * The label is the text sent as the event type, e.g. "game_launch".
     */
    public String value() {
        return label;
    }
}
