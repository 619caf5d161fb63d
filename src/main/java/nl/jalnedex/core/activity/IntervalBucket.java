package nl.jalnedex.core.activity;

/**
 * One row of the split table: an interval (per time or distance), an exercise of a training plan,
 * or a split the user took. Times are in seconds, distances in metres and speed in km/h.
 */
public class IntervalBucket {
    public long startTime;
    public long endTime;
    public int startDistance;
    public int timeInBucket;
    public long distanceInBucket;
    public double speed;
    /**
     * The time or distance the row shows, following the interval type.
     */
    public long intervalDisplayValue;
    public double latitude;
    public double longitude;
    public double altitude;
    public boolean voltooid;
    public boolean active;
    public boolean isTussentijd;
    public String oefeningName;

    private int hartslagTotaal;
    private int hartslagAantal;

    /**
     * An exercise of a training plan, from its start to its end in plan time.
     */
    public IntervalBucket(String title, long startTime, long endTime) {
        this.oefeningName = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public IntervalBucket(int time, int startDistance, double speed, long intervalDisplayValue) {
        this.startTime = time;
        this.startDistance = startDistance;
        this.speed = speed;
        this.intervalDisplayValue = intervalDisplayValue;
    }

    /**
     * Points without a heart rate (-1 or 0) do not count.
     */
    public void addHartslagSample(int hartslag) {
        if (hartslag > 0) {
            hartslagTotaal += hartslag;
            hartslagAantal++;
        }
    }

    /**
     * Rounded average over the points that had a heart rate; 0 when none had.
     */
    public int getGemiddeldeHartslag() {
        return hartslagAantal == 0 ? 0 : Math.round((float) hartslagTotaal / hartslagAantal);
    }

    /**
     * The row's pin stands at the latest position, so its altitude follows the latest sample.
     */
    public void addHoogteSample(int hoogte) {
        altitude = hoogte;
    }
}
