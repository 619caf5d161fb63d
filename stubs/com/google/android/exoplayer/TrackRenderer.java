package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's TrackRenderer (not served here): renders nothing; it keeps the
 * last value of each message sent to it.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    final SampleSource source;
    private final java.util.Map<Integer, Object> messages = new java.util.HashMap<>();

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    public synchronized void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        messages.put(messageType, message);
    }

    /** The last value sent with this message type, or null. */
    public synchronized Object getMessage(int messageType) {
        return messages.get(messageType);
    }
}
