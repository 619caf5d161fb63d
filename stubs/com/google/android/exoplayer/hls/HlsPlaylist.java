package com.google.android.exoplayer.hls;

/** Stand-in for ExoPlayer 1.x's HlsPlaylist (not served here): where it came from and how long it plays. */
public class HlsPlaylist {
    public final String baseUri;
    /** Sum of the segment durations of a finished playlist, or SampleSource.UNKNOWN_DURATION_MS. */
    public final long durationMs;

    public HlsPlaylist(String baseUri, long durationMs) {
        this.baseUri = baseUri;
        this.durationMs = durationMs;
    }
}
