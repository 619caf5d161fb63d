package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1.x's audio renderer (not served here): keeps the volume it is sent, plays nothing. */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        super(source);
    }
}
