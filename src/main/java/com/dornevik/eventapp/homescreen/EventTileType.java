/*
 * Lists the kinds of home-screen tile. Gson maps each JSON code "1" to "18" to its constant
 * through @SerializedName, and getValue returns the same number as an int.
 */
package com.dornevik.eventapp.homescreen;

import com.google.gson.annotations.SerializedName;

public enum EventTileType {
    @SerializedName("1") EventInfo(1),
    @SerializedName("2") CourseMap(2),
    @SerializedName("3") News(3),
    @SerializedName("4") Sponsor(4),
    @SerializedName("5") Photos(5),
    @SerializedName("6") Videos(6),
    @SerializedName("7") Facebook(7),
    @SerializedName("8") Twitter(8),
    @SerializedName("9") Weather(9),
    @SerializedName("10") WebContent(10),
    @SerializedName("11") Profile(11),
    @SerializedName("12") TrainingPlans(12),
    @SerializedName("13") LiveTracking(13),
    @SerializedName("14") TrackActivity(14),
    @SerializedName("15") CountDown(15),
    @SerializedName("16") Selfie(16),
    @SerializedName("17") RatingSharing(17),
    @SerializedName("18") ExploreMoreEvents(18);


    /**
     * Kept equal to the serialized name; for example, Weather is 9.
     */
    private final int value;

    private EventTileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
