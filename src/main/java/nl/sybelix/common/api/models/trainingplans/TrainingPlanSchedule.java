package nl.sybelix.common.api.models.trainingplans;

import java.util.ArrayList;
import java.util.List;

/**
 * The workouts a plan would hold, with the range of workouts per week the user may choose.
 */
public class TrainingPlanSchedule {
    public Integer MinWorkoutsPerWeek;
    public Integer MaxWorkoutsPerWeek;
    public List<WorkoutSummary> Workouts = new ArrayList<WorkoutSummary>();
    public String Message;
}
