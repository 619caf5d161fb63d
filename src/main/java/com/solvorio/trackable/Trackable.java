package com.solvorio.trackable;

import com.solvorio.utils.Function;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value that bindings can follow. A getter calls track(); while a binding evaluates that getter
 * through evaluate(), the Trackable is recorded as one of its inputs. updateTrackers() then runs
 * every tracker added to it.
 */
public class Trackable {
    private static final ThreadLocal<Set<Trackable>> sReads = new ThreadLocal<>();

    private final List<Runnable> mTrackers = new CopyOnWriteArrayList<>();

    public void track() {
        Set<Trackable> reads = sReads.get();
        if (reads != null)
            reads.add(this);
    }

    public void updateTrackers() {
        for (Runnable tracker : mTrackers)
            tracker.run();
    }

    public void addTracker(Runnable tracker) {
        if (!mTrackers.contains(tracker))
            mTrackers.add(tracker);
    }

    public void removeTracker(Runnable tracker) {
        mTrackers.remove(tracker);
    }

    /**
     * Runs the getter and adds every Trackable it tracks to reads.
     */
    public static <T> T evaluate(Function<T> getter, Set<Trackable> reads) {
        Set<Trackable> outer = sReads.get();
        sReads.set(reads);
        try {
            return getter.evaluate();
        } finally {
            sReads.set(outer);
        }
    }
}
