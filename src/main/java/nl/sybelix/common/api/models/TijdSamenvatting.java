/*
 * Describes one recorded activity: display texts, raw seconds and meters, and optional heart rate,
 * gear, exertion and power values in boxed types that may be null. FeelingScore uses the
 * ActivityFeeling enum, whose SerializedName annotations let Gson map the JSON strings "-1", "0"
 * and "1" to constants.
 */
package nl.sybelix.common.api.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TijdSamenvatting {
    public int Id;
    public String Url;
    public String Titel;
    public String Tijd;
    public String Snelheid;
    public String Afstand;
    public String User;
    public String UserPhoto;
    public boolean IsZichtbaar;
    public int TijdInSecondes;
    public int AfstandInMeters;
    public Date Date;
    public String Datum;
    public int Kcal;
    public Integer HartslagMaximaal;
    public Integer HartslagGemiddeld;
    public Integer GearId;
    public ActivityFeeling FeelingScore;
    public Integer ExertionScore;
    public Float PowerScore;
    public String DataPointsEncoded;

    /**
     * Gson reads and writes each constant by its SerializedName string, not its Java name.
     */
    public enum ActivityFeeling {
        @SerializedName("-1")
        NotGood(-1),
        @SerializedName("0")
        Neutral(0),
        @SerializedName("1")
        Happy(1);

        private int value;

        ActivityFeeling(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        /**
         * Overloads the built-in valueOf(String) with a linear search by number. For example,
         * valueOf(1) returns Happy, while valueOf(2) matches nothing and returns null, so callers
         * must handle null.
         */
        public static ActivityFeeling valueOf(int value)  {
            for (ActivityFeeling v : ActivityFeeling.values())  {
                if(v.getValue() == value) {
                    return v;
                }
            }
            return null;
        }
    }
}
