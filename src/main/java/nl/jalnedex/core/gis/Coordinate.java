/*
 * Holds one latitude and longitude pair in public mutable fields, set by the constructor.
 */
package nl.jalnedex.core.gis;

/**
 * A point in degrees (WGS84).
 */
public class Coordinate {
    public double Latitude;
    public double Longitude;

    public Coordinate(double latitude, double longitude) {
        Latitude = latitude;
        Longitude = longitude;
    }
}
