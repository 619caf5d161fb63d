package com.dornevik.eventapp.livetracking.events;

/**
 * Moves the replay progress bar: currentProgress is the playback time in seconds; a maxProgress of
 * 0 keeps the bar's current maximum.
 */
public class ReplayInterfaceUpdateEvent {
    public int currentProgress;
    public double maxProgress;

    public ReplayInterfaceUpdateEvent(int currentProgress, double maxProgress) {
        this.currentProgress = currentProgress;
        this.maxProgress = maxProgress;
    }
}
