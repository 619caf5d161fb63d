package nl.jalnedex.core.gis.correction;

import android.location.Location;

/**
 * A one-state Kalman filter over latitude and longitude. Its uncertainty grows with the time
 * since the last fix at the highest plausible speed, and each fix is weighed by its accuracy.
 */
public class KalmanLatLongFilter {
    private static final float MIN_ACCURACY = 1f;

    private final float mMetresPerSecond;
    private long mTimeStampMs;
    private double mLat;
    private double mLng;
    /**
     * In square metres; negative until a state is set.
     */
    private float mVariance = -1;

    public KalmanLatLongFilter(float maxSpeedMs) {
        mMetresPerSecond = maxSpeedMs;
    }

    public void SetState(double lat, double lng, float accuracy, long timeStampMs) {
        mLat = lat;
        mLng = lng;
        mVariance = accuracy * accuracy;
        mTimeStampMs = timeStampMs;
    }

    /**
     * Returns a copy of the fix with the filtered position; the fix itself is left as it is.
     */
    public Location Process(Location l) {
        float accuracy = Math.max(l.getAccuracy(), MIN_ACCURACY);
        if (mVariance < 0) {
            SetState(l.getLatitude(), l.getLongitude(), accuracy, l.getTime());
        } else {
            long dt = l.getTime() - mTimeStampMs;
            if (dt > 0) {
                mVariance += dt * mMetresPerSecond * mMetresPerSecond / 1000f;
                mTimeStampMs = l.getTime();
            }
            float k = mVariance / (mVariance + accuracy * accuracy);
            mLat += k * (l.getLatitude() - mLat);
            mLng += k * (l.getLongitude() - mLng);
            mVariance = (1 - k) * mVariance;
        }
        Location filtered = new Location(l);
        filtered.setLatitude(mLat);
        filtered.setLongitude(mLng);
        return filtered;
    }
}
