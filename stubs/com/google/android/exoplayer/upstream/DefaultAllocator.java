package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer 1.x's DefaultAllocator (not served here): allocates nothing, as nothing is buffered. */
public class DefaultAllocator implements Allocator {
    public DefaultAllocator(int individualAllocationSize) {
    }
}
