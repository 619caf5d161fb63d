package com.google.android.exoplayer;

import android.media.MediaCodec;

/** Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer (not served here): decodes nothing. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message) {
            super(message);
        }
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
