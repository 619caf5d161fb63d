/*
 * Result at one split: pace, distance in metres, time in seconds and speed.
 */
package com.dornevik.eventapp.api.models.results;

public class SplitResult {
    public String Pace;
    public int DistanceInM;
    public int TimeInS;
    public float SpeedInKmH;
}
