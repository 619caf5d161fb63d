/*
 * A tracked int, 0 at first, whose set notifies trackers only when the value differs.
 */
package com.solvorio.trackable;

public class TrackableInt extends Trackable {
    private int mValue;

    public int get() {
        track();
        return mValue;
    }

    public void set(int value) {
        if (mValue != value) {
            mValue = value;
            updateTrackers();
        }
    }
}
