package nl.jalnedex.core.bluetooth;

/**
 * Turns a running count of revolutions (or steps) with its event time into events per minute.
 * The first sample only sets the baseline and gives 0.
 */
public class CadenceCounter {
    private boolean mHasBaseline;
    private int mLastRevolutions;
    private long mLastTimeMs;
    private int mLastCadence;

    public int getEventsPerMinute(int revolutions, long timeMs) {
        if (mHasBaseline && timeMs > mLastTimeMs && revolutions >= mLastRevolutions) {
            mLastCadence = (int) Math.round((revolutions - mLastRevolutions) * 60000d / (timeMs - mLastTimeMs));
        }
        if (!mHasBaseline || timeMs > mLastTimeMs) {
            mLastRevolutions = revolutions;
            mLastTimeMs = timeMs;
            mHasBaseline = true;
        }
        return mLastCadence;
    }
}
