package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/** Stand-in for ExoPlayer 1.x's HlsChunkSource (not served here): loads no chunks; keeps the playlist. */
public class HlsChunkSource {
    public static final int ADAPTIVE_MODE_SPLICE = 1;

    final HlsPlaylist playlist;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist,
            DefaultHlsTrackSelector trackSelector, DefaultBandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider, int adaptiveMode) {
        this.playlist = playlist;
    }
}
