package com.google.android.exoplayer.hls;

import android.content.Context;

/** Stand-in for ExoPlayer 1.x's DefaultHlsTrackSelector (not served here): selects nothing, as nothing is played. */
public class DefaultHlsTrackSelector {
    private DefaultHlsTrackSelector() {
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector();
    }
}
