package com.dornevik.eventapp.livetracking.events;

/**
 * Text for the overview's connection panel; a null message hides the panel.
 */
public class NetworkMessageEvent {
    private String mMessage;

    public NetworkMessageEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
