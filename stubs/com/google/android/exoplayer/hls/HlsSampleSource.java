package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

/** Stand-in for ExoPlayer 1.x's HlsSampleSource (not served here): as long as its playlist. */
public class HlsSampleSource implements SampleSource {
    private final HlsChunkSource chunkSource;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        this.chunkSource = chunkSource;
    }

    @Override
    public long getDurationMs() {
        return chunkSource.playlist.durationMs;
    }
}
