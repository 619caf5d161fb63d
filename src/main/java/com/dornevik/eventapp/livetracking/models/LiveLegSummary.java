package com.dornevik.eventapp.livetracking.models;

/**
 * A participant's progress in one leg; id matches LegSummary.Id.
 */
public class LiveLegSummary {
    public int id;
    public boolean passed;
    public int durationInS;
    public int currentDistanceInM;
    /**
     * 0 to 100.
     */
    public int percentageCompleted;
}
