package nl.jalnedex.core.viewmodels;

/**
 * Test support: the workout engine is a process-wide singleton, and earlier tests in this JVM can
 * leave it attached to their screen with a run or its timer going. This stops and closes that
 * workout as its screen would, so the next workout screen starts from a quiet engine.
 */
public final class EarlierWorkout {
    private EarlierWorkout() {
    }

    public static void close() {
        ActivityViewModel engine = ActivityViewModel.getInstance();
        engine.doStop();
        engine.detach();
        engine.destroy();
    }
}
