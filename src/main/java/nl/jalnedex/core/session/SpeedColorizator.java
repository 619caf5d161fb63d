package nl.jalnedex.core.session;

import android.graphics.Color;

/**
 * Colours a route segment by its speed within a band around the average: red at or below min,
 * yellow at the average, green at or above max.
 */
public class SpeedColorizator {

    private SpeedColorizator() {
    }

    public static int colorFromSpeed(double speed, double max, double min, double avg) {
        if (speed <= avg) {
            float f = avg <= min ? 1f : (float) Math.max(0, Math.min(1, (speed - min) / (avg - min)));
            return Color.rgb(255, Math.round(255 * f), 0);
        }
        float f = max <= avg ? 1f : (float) Math.min(1, (speed - avg) / (max - avg));
        return Color.rgb(Math.round(255 * (1 - f)), 255, 0);
    }
}
