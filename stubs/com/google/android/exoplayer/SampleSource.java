package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1.x's SampleSource (not served here): a media source of known or unknown length. */
public interface SampleSource {
    long UNKNOWN_DURATION_MS = -1;

    /** Length of the media in ms, or UNKNOWN_DURATION_MS (e.g. a live stream). */
    long getDurationMs();
}
