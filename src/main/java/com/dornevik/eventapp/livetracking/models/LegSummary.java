package com.dornevik.eventapp.livetracking.models;

import com.google.gson.annotations.SerializedName;

/**
 * One leg of a multi-sport race, as listed by the races call.
 */
public class LegSummary {
    public int Id;
    @SerializedName("SportType")
    public SportType sportType;
    @SerializedName("TotalDistanceInM")
    public int totalDistanceInM;
    /**
     * The leg's share of the progress bar, in percent.
     */
    public int DisplayPercentage;
}
