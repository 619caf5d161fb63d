/*
 * Serializable holder of public, nullable fields that describe a goal race, the runner's history
 * and body, and scheduling preferences for a training plan, with int codes for workout type and
 * gender. The no-arg constructor leaves every field null. The int constructor stores the id as a
 * string and stamps the start date.
 */
package nl.sybelix.common.api.models.trainingplans;

import java.io.Serializable;
import java.util.Date;

public class TrainingPlanOptions implements Serializable {

    public static final int WORKOUT_TYPE_HIIT = 1;
    public static final int WORKOUT_TYPE_ENDURANCE = 2;

    public static final int OPTION_MALE = 1;
    public static final int OPTION_FEMALE = 2;

    public Date GoalRaceDate = null;
    public Integer GoalRaceDistanceInM;
    public Integer GoalRaceTimeInS;

    public Date StartDate = null;
    public Integer WorkoutsPerWeek = null;
    public Integer DesiredDurationInWeeks;
    public Integer PreviousRaceTimeInS;
    public Integer PreviousRaceDistanceInM;
    public Integer YearsTrainingExperience;
    public Integer PreferredTrainingDay;
    public Integer AgeInYears;
    public Integer Gender;
    public Integer WeightInKg;
    public Integer PreferredWorkoutType;
    public String TrainingPlanId;


    public TrainingPlanOptions() {

    }

    public TrainingPlanOptions(int trainingPlanId) {
        this.TrainingPlanId = String.valueOf(trainingPlanId);
        // The start date is the moment of construction, so it carries the current time of day, not
        // midnight.
        this.StartDate = new Date();
    }


}
