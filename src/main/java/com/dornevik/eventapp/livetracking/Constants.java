package com.dornevik.eventapp.livetracking;

import java.text.DecimalFormat;

/**
 * Live tracking constants.
 */
public class Constants {

    /**
     * Distances with one decimal, e.g. 12.3.
     */
    public static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.0");

    /**
     * Replay speeds: seconds of the race played per second, from slow to fast. The default
     * ReplayManager speed (60) is one of them.
     */
    public static final int[] PLAYBACK_SPEEDS = {10, 60, 300, 600};
}
