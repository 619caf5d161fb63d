package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

/** Stand-in for ExoPlayer 1.x's ExtractorSampleSource (not served here): reads no container, so its length is unknown. */
public class ExtractorSampleSource implements SampleSource {
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
    }

    @Override
    public long getDurationMs() {
        return UNKNOWN_DURATION_MS;
    }
}
