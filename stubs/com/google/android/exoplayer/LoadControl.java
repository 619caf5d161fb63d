package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1.x's LoadControl (not served here). */
public interface LoadControl {
}
