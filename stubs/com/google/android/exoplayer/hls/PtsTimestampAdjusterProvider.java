package com.google.android.exoplayer.hls;

/** Stand-in for ExoPlayer 1.x's PtsTimestampAdjusterProvider (not served here). */
public class PtsTimestampAdjusterProvider {
}
