package com.dornevik.eventapp.livetracking.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One timing point of a live position. Passed splits carry the passing time; the others carry an
 * estimate, or a Status text (for example for a participant who stopped).
 */
public class SplitSummary {
    public String Name;
    public int DistanceFromStartInM;
    public boolean Passed;
    public Date TimeOfPassingInUtc;
    public int TimeFromStartInS;
    public Date EstimatedTimeOfPassingUtc;
    public int EstimatedTimeInS;
    /**
     * Time since the start of the split's leg, in multi-sport races.
     */
    @SerializedName("LegTimeFromStartInS")
    public int legTimeFromStartInS;
    /**
     * km/h
     */
    public double Speed;
    public int LegId;
    public String Status;
}
