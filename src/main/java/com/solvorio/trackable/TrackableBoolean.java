/*
 * A tracked boolean, false at first, whose set notifies trackers only when the value changes.
 */
package com.solvorio.trackable;

public class TrackableBoolean extends Trackable {
    private boolean mValue;

    public boolean get() {
        track();
        return mValue;
    }

    public void set(boolean value) {
        if (mValue != value) {
            mValue = value;
            updateTrackers();
        }
    }
}
