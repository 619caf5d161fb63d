/*
 * Static helpers that convert running distances and speeds from metric to imperial and derive pace
 * in seconds per kilometre or per mile. When either input is zero, the pace methods return 0
 * rather than an infinite value.
 */
package nl.sybelix.common.converters;

public class UnitConverter {

    /**
     * Returns only the minutes within the current hour, not total minutes: 3725 s gives 125 s
     * after the modulo, then 2.
     */
    public static int secondsToMinutes(int seconds) {
        int remainingSeconds = seconds % 3600;
        int minutes = remainingSeconds / 60;
        return minutes;
    }

    private static final float METERSPERMILE = 1609.344f;

    public static float convertDistanceToImperial(float distance) {
        return distance / METERSPERMILE;
    }
    public static double convertSpeedToImperial(double speed) {
        // The factor is miles per kilometre, so km/h in gives mph out.
        return speed * 0.62137120962142944902587672760762;
    }
    public static float convertSpeedToImperial(float speed) {
        return speed * 0.62137120962142944902587672760762f;
    }

    public static float calculatePace(float distance, float time){

        float pace = 0;

        if(!(distance == 0) && !(time == 0)){
            pace = time / (distance / 1000);// (KM) this calculates the pace in seconds
        }
        return pace;
    }

    /**
     * Example: 12 km/h is 3.333 m/s, which gives 300 s per km, or about 482.8 s per mile when
     * metric is false. calculatePace divides by exactly 1 km here, so it returns the time
     * unchanged.
     */
    public static float calculatePaceFromSpeed(float speedKmh, boolean metric) {
        float pace = 0;
        if(speedKmh != 0) {
            float SpeedMs = speedKmh / 3.6f;
            float time = 1000 / SpeedMs;
            if (metric) {
                pace = calculatePace(1000, time);
            } else {
                pace = calculatePace(1000, METERSPERMILE / SpeedMs);
            }
        }
        return pace;
    }

}
