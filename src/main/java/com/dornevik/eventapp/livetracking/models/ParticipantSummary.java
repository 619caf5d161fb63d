/*
 * Live state of a participant, read from short JSON keys through Gson. The State enum maps codes 1
 * to 7 to states, and some states carry a string resource for display. getState never returns
 * null, because it substitutes UNKNOWN.
 */
package com.dornevik.eventapp.livetracking.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import nl.jalnedex.projectx.events.R;

public class ParticipantSummary {

    public enum State {
        /**
         * UNKNOWN has no SerializedName and no string, so its stringResId is -1.
         */
        UNKNOWN,
        @SerializedName("1") WAITING_GUNSHOT(R.string.event_timing_live_tracking_participant_state_waiting_start),
        @SerializedName("2") STARTED,
        @SerializedName("3") FINISHED,
        @SerializedName("4") DID_NOT_FINISH(R.string.event_timing_live_tracking_participant_state_did_not_finish),
        @SerializedName("5") DID_NOT_START(R.string.event_timing_live_tracking_participant_state_did_not_start),
        @SerializedName("6") DISQUALIFIED(R.string.event_timing_live_tracking_participant_state_disqualified),
        @SerializedName("7") MIGHT_NOT_FINISH(R.string.event_timing_live_tracking_participant_state_might_not_finish);

        /**
         * Set to -1 for UNKNOWN, STARTED and FINISHED, which have no display string, so callers
         * must check it before resolving a resource.
         */
        public final int stringResId;
        State(int stringResId) {
            this.stringResId = stringResId;
        }

        State() {
            stringResId = -1;
        }
    }

    @SerializedName("state")
    private State state;

    @SerializedName("t")
    public int timeFromStartInS;

    @SerializedName("d")
    public int distanceFromStartInM;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    @SerializedName("spd")
    public double speedInKmH;

    @SerializedName("alt")
    public int altitudeInM;

    @SerializedName("as")
    public int accuracyInS;

    @SerializedName("am")
    public int accuracyInM;

    @SerializedName("fs")
    public int estimatedFinishTimeInS;

    @SerializedName("ft")
    public Date estimatedFinishTimeUtc;

    @SerializedName("st")
    public Date startTimeUtc;

    @SerializedName("rank")
    public int rank;

    /**
     * Without SerializedName, Gson would match this by its field name; no method here sets it.
     */
    public int interpolatedTimeFromStartInS;

    public ParticipantSummary(State state) {
        this.state = state;
    }

    /**
     * Lazily replaces a null state with UNKNOWN and keeps it, which covers objects whose state was
     * never set.
     */
    public State getState() {
        if (state == null) {
            state = State.UNKNOWN;
        }
        return state;
    }

}
