/*
 * Holds a value that is null unless one is passed to the constructor, and get records each read
 * for any evaluation in progress.
 */
package com.solvorio.trackable;

import com.solvorio.utils.EqualityComparer;
import com.solvorio.utils.ObjectUtilities;

/**
 * A tracked value; setting an equal value tells no one.
 */
public class TrackableField<T> extends Trackable {
    private final EqualityComparer<T> mComparer = ObjectUtilities.getDefaultComparer();
    private T mValue;

    public TrackableField() {
    }

    public TrackableField(T value) {
        mValue = value;
    }

    public T get() {
        track();
        return mValue;
    }

    public void set(T value) {
        if (!mComparer.equals(mValue, value)) {
            mValue = value;
            // Trackers run after the new value is stored, so a tracker that calls get sees the new
            // value.
            updateTrackers();
        }
    }
}
