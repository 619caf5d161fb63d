package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

/** Stand-in for ExoPlayer 1.x's DefaultLoadControl (not served here): nothing is buffered. */
public class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl(Allocator allocator) {
    }
}
