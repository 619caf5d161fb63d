package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer 1.x's DefaultBandwidthMeter (not served here): measures nothing. */
public class DefaultBandwidthMeter {
}
