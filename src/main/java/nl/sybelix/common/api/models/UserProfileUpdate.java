/*
 * Represents one profile change as a field id plus a string value, sent as one object per changed
 * field. The nested enums carry SerializedName numbers, so Gson writes each constant as a numeric
 * string such as "3" rather than as its Java name. The int constants give codes for speed display
 * and units.
 */
package nl.sybelix.common.api.models;

import com.google.gson.annotations.SerializedName;

public class UserProfileUpdate {

    /**
     * No member here reads these codes. Value is a String, so a code must be turned into text
     * before it is stored there.
     */
    public static final int VALUE_SPEEDKIND_SPEED = 1;
    public static final int VALUE_SPEEDKIND_PACE = 2;

    public static final int VALUE_UNIT_METRIC = 1;
    public static final int VALUE_UNIT_IMPERIAL = 2;


    /**
     * Gson maps Male and Female to "1" and "2"; getValue returns the same number as an int.
     */
    public static enum Gender
    {
        @SerializedName("1")
        Male(1),
        @SerializedName("2")
        Female(2);

        private final int value;

        Gender(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

    }

    /**
     * Five goals numbered 1 to 5, serialized by Gson as those numbers in string form.
     */
    public static enum TrainingGoal
    {
        @SerializedName("1")
        JustGo(1), // Aan het bewegen
        @SerializedName("2")
        Performance(2), // Aan het presteren
        @SerializedName("3")
        Distance(3), // Kilometers maken
        @SerializedName("4")
        GetInShape(4), // Fit worden
        @SerializedName("5")
        WeightLoss(5); // Gewicht verliezen

        private final int value;

        TrainingGoal(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

    }

    /**
     * Field ids 1 to 13. The constants Gender and TrainingGoal name profile fields and are
     * separate from the nested enums of the same name; inside this enum the simple names refer to
     * its own constants.
     */
    public static enum UserProfileField
    {
        @SerializedName("1")
        Language(1),
        @SerializedName("2")
        PreferredUnit(2),
        @SerializedName("3")
        Gender(3),
        @SerializedName("4")
        BirthDate(4),
        @SerializedName("5")
        StartNumber(5),
        @SerializedName("6")
        FacebookAccessToken(6),
        @SerializedName("7")
        FacebookUserId(7),
        @SerializedName("8")
        TwitterAccessToken(8),
        @SerializedName("9")
        TwitterOAuthToken(9),
        @SerializedName("10")
        SpeedKind(10),
        @SerializedName("11")
        ReceiveNewsLetter(11),
        @SerializedName("12")
        CurrentComfortableDistance(12),
        @SerializedName("13")
        TrainingGoal(13)
        ;

        private final int value;

        UserProfileField(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

    }

    public UserProfileField Field;
    public String Value;

    /**
     * Stores both arguments as given, with no check for null.
     */
    public UserProfileUpdate(UserProfileField field, String value)
    {
        this.Field = field;
        this.Value = value;
    }

}
