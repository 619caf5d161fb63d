package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1.x's MediaCodecSelector (not served here): only the default selector. */
public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
