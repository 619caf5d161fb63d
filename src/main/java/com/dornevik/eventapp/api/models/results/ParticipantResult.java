/*
 * One participant's result in a race: positions, chip and gun times in seconds, speed, display
 * time, validity, registration, split results, chip code and result link.
 */
package com.dornevik.eventapp.api.models.results;

import com.google.gson.annotations.SerializedName;
import com.dornevik.eventapp.api.models.Registration;

import java.util.List;

public class ParticipantResult {

    /**
     * Gson matches each constant by its SerializedName string "0" to "4", and getValue returns the
     * same number, e.g. DidNotFinish is "3" and 3.
     */
    public enum ValidityStatus {
        @SerializedName("0")
        Ok (0),
        @SerializedName("1")
        Disqualified (1),
        @SerializedName("2")
        DidNotStart (2),
        @SerializedName("3")
        DidNotFinish (3),
        @SerializedName("4")
        MightNotFinish (4);

        private final int value;

        ValidityStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    public int RaceId;
    public int OverallPosition;
    /**
     * Category and gender positions are Integer, unlike OverallPosition, so either can be null.
     */
    public Integer CategoryPosition;
    public Integer GenderPosition;
    public int ChipTimeInS;
    public int GunTimeInS;
    public float SpeedInKmH;
    public String DisplayTime;
    public ValidityStatus Validity;
    public Registration Registration;
    public List<SplitResult> Splits;
    public String Chipcode;
    public String ResultUrl;
}
