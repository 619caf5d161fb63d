package nl.jalnedex.core.activity;

import android.location.Location;

/**
 * One accepted GPS fix of the running workout, with the totals at that moment. Speed is in km/h.
 */
public class DataPoint {
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    public long tijdInSecondes;
    public int afstandInMeters;
    public double speed;
    /**
     * -1 when no heart rate was measured at this point.
     */
    public int hartslag = -1;
    public int cadence;

    public DataPoint(double latitude, double longitude, double altitude, float accuracy, long tijdInSecondes, float afstandInMeters, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.tijdInSecondes = tijdInSecondes;
        this.afstandInMeters = (int) afstandInMeters;
        this.speed = speed;
    }

    public Location toLocation() {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(accuracy);
        // Location speeds are in metres per second
        location.setSpeed((float) (speed / 3.6));
        return location;
    }
}
