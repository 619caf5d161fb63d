package nl.jalnedex.core.api.models;

import java.util.Date;

/**
 * A live position of the running workout, posted to the live-tracking API.
 */
public class PostPositionRequest {
    /** Accuracy in metres */
    public int Acc;
    /** Altitude in metres */
    public int Alt;
    /** Cadence per minute */
    public int Cad;
    /** Time of the fix, UTC */
    public Date Date;
    public String Device;
    /** Distance so far in metres */
    public int Dist;
    /** Heart rate, 0 when none */
    public int Hr;
    public double Lat;
    public double Lon;
    /** Speed in km/h */
    public double Spd;
    /** Running time in seconds */
    public long Time;
    public String User;
    /** The participant's registration, when the app knows it */
    public String RegId;
}
