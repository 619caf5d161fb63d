package com.dornevik.eventapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Waiting that also lets the main looper's clock run: view animations, Picasso's batched
 * deliveries and the app's own delayed posts need time to pass, not only idling.
 */
public final class UiClock {
    private UiClock() {
    }

    /** Runs the main looper 50 ms at a time until the condition holds (at most 10 s of real time). */
    public static void waitTicking(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Lets this much of the main looper's time pass. */
    public static void tick(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
