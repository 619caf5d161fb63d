/*
 * Pairs a status message with a dismissed flag that starts false until a caller sets it.
 */
package com.dornevik.eventapp.livetracking.models;

public class StatusMessageHolder {
    public String statusMessage;
    public boolean hasBeenDismissed;

    public StatusMessageHolder(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
