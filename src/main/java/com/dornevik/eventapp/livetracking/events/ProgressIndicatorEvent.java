/*
 * Wraps a single flag telling whether some operation is currently running.
 */
package com.dornevik.eventapp.livetracking.events;

public class ProgressIndicatorEvent {
    public boolean isRunning;
    public ProgressIndicatorEvent(boolean isRunning){
        this.isRunning = isRunning;
    }
}
