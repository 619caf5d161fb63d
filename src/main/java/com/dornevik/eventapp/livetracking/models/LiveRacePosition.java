/*
 * Live snapshot of one chip in one race, read from short JSON keys through Gson SerializedName
 * annotations. It carries the current position, the splits and the per-leg progress, and offers
 * lookups over the legs.
 */
package com.dornevik.eventapp.livetracking.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveRacePosition {
    @SerializedName("cc")
    public String chipCode;
    @SerializedName("eid")
    public int eventId;
    @SerializedName("rid")
    public int raceId;
    @SerializedName("pos")
    public ParticipantSummary position;
    @SerializedName("ts")
    public long timestamp;
    @SerializedName("splits")
    public List<SplitSummary> splits;
    @SerializedName("found")
    public boolean isParticipantFound;
    @SerializedName("updated")
    public boolean isUpdated;

    @SerializedName("legs")
    public List<LiveLegSummary> legs;

    public boolean hasSplits() {
        return splits != null && !splits.isEmpty();
    }

    public boolean hasLegs() {
        return legs != null && legs.size() != 0;
    }

    /**
     * Scans from the end of the list and returns the passed leg with the highest index, or null
     * when legs is null or empty or no leg is passed.
     */
    public LiveLegSummary getLastPassedLeg() {
        if (hasLegs()) {
            for (int i = legs.size() - 1; i >= 0; i--) {
                LiveLegSummary liveLegSummary = legs.get(i);
                if (liveLegSummary.passed) {
                    return liveLegSummary;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first leg whose id matches, or null; hasLegs guards against a null list.
     */
    public LiveLegSummary getLegById(int legId) {
        if (hasLegs()) {
            for (LiveLegSummary liveLegSummary : legs) {
                if (liveLegSummary.id == legId) {
                    return liveLegSummary;
                }
            }
        }
        return null;
    }

}
