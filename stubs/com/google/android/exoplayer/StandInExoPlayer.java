package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in player behind ExoPlayer.Factory (ExoPlayer 1.x is not served here). It renders nothing.
 * prepare goes PREPARING then READY; while playing, media of known length reaches ENDED when its
 * duration has run out, live media never ends. Listeners hear every change on the thread that
 * made the player; messages go to their renderer on the playback thread.
 */
final class StandInExoPlayer implements ExoPlayer {
    private final HandlerThread playbackThread = new HandlerThread("ExoPlayerStandIn");
    private final Handler playbackHandler;
    private final Handler eventHandler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInExoPlayer.this) {
                pauseClock();
                setState(STATE_ENDED);
            }
        }
    };

    private TrackRenderer[] renderers;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long clockStartMs = -1;

    StandInExoPlayer() {
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public Looper getPlaybackLooper() {
        return playbackThread.getLooper();
    }

    @Override
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        if (state != STATE_IDLE) {
            throw new IllegalStateException("Player is not idle");
        }
        this.renderers = renderers;
        positionMs = 0;
        // ExoPlayer goes through BUFFERING before READY, once its sources have loaded; this stub
        // goes from PREPARING straight to READY inside prepare and never reports BUFFERING.
        setState(STATE_PREPARING);
        setState(STATE_READY);
        startClockIfPlaying();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        pauseClock();
        this.playWhenReady = playWhenReady;
        startClockIfPlaying();
        final int reported = state;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, reported);
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        pauseClock();
        this.positionMs = positionMs;
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        startClockIfPlaying();
    }

    @Override
    public synchronized void stop() {
        pauseClock();
        renderers = null;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        playbackThread.quitSafely();
    }

    @Override
    public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message) {
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                blockingSendMessage(target, messageType, message);
            }
        });
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        if (target == null) {
            return;
        }
        try {
            target.handleMessage(messageType, message);
        } catch (final ExoPlaybackException e) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onPlayerError(e);
                    }
                }
            });
        }
    }

    private void setState(final int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        final boolean reportedPlayWhenReady = playWhenReady;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, newState);
                }
            }
        });
    }

    /** Starts the media clock when ready and playing, and times the end of media of known length. */
    private void startClockIfPlaying() {
        if (!playWhenReady || state != STATE_READY) {
            return;
        }
        clockStartMs = SystemClock.elapsedRealtime();
        long durationMs = renderers.length > 0 && renderers[0] != null
                ? renderers[0].source.getDurationMs() : SampleSource.UNKNOWN_DURATION_MS;
        if (durationMs != SampleSource.UNKNOWN_DURATION_MS) {
            eventHandler.postDelayed(endOfMedia, Math.max(0, durationMs - positionMs));
        }
    }

    private void pauseClock() {
        eventHandler.removeCallbacks(endOfMedia);
        if (clockStartMs >= 0) {
            positionMs += SystemClock.elapsedRealtime() - clockStartMs;
            clockStartMs = -1;
        }
    }
}
