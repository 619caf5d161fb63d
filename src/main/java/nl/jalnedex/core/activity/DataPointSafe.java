package nl.jalnedex.core.activity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The recorded data of the running workout, shared between the GPS thread and the screens. The
 * copies are safe to walk while recording goes on; getIntervals and getOefeningen give the live
 * lists that the table adapters show.
 */
public class DataPointSafe {
    private static final List<DataPoint> sDataPoints = new ArrayList<>();
    private static final LinkedList<IntervalBucket> sIntervals = new LinkedList<>();
    private static final LinkedList<IntervalBucket> sOefeningen = new LinkedList<>();
    private static final List<IntervalBucket> sTussentijden = new ArrayList<>();

    private DataPointSafe() {
    }

    public static synchronized void addDataPoint(DataPoint point) {
        sDataPoints.add(point);
    }

    public static synchronized DataPoint getLatestDataPoint() {
        return sDataPoints.isEmpty() ? null : sDataPoints.get(sDataPoints.size() - 1);
    }

    public static synchronized List<DataPoint> getCopyOfDataPoints() {
        return new ArrayList<>(sDataPoints);
    }

    public static synchronized int getListSize() {
        return sDataPoints.size();
    }

    public static LinkedList<IntervalBucket> getIntervals() {
        return sIntervals;
    }

    public static LinkedList<IntervalBucket> getOefeningen() {
        return sOefeningen;
    }

    public static synchronized int getIntervalSize() {
        return sIntervals.size();
    }

    public static synchronized List<IntervalBucket> getCopyOfIntervals() {
        return new ArrayList<>(sIntervals);
    }

    public static synchronized List<IntervalBucket> getCopyOfTussentijden() {
        return new ArrayList<>(sTussentijden);
    }

    public static synchronized void addInterval(IntervalBucket bucket) {
        sIntervals.add(bucket);
    }

    /**
     * A split is kept in its own list (for the upload and for rebuilding the table) and shown in
     * the interval table.
     */
    public static synchronized void addTussentijd(IntervalBucket bucket) {
        sTussentijden.add(bucket);
        injectTussentijdInIntervalList(bucket);
    }

    /**
     * The last interval row is still open and keeps being updated, so a split goes in just before
     * it.
     */
    public static synchronized void injectTussentijdInIntervalList(IntervalBucket bucket) {
        if (sIntervals.isEmpty())
            sIntervals.add(bucket);
        else
            sIntervals.add(sIntervals.size() - 1, bucket);
    }

    public static synchronized void addOefening(IntervalBucket bucket) {
        sOefeningen.add(bucket);
    }

    /**
     * Splits survive this, so the table can be rebuilt with them.
     */
    public static synchronized void clearIntervallen() {
        sIntervals.clear();
    }

    public static synchronized void clearOefeningen() {
        sOefeningen.clear();
    }

    /**
     * Forgets the recorded points and splits, for a new workout.
     */
    static synchronized void clearMetingen() {
        sDataPoints.clear();
        sTussentijden.clear();
    }
}
