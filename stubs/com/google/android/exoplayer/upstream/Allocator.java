package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer 1.x's Allocator (not served here). */
public interface Allocator {
}
