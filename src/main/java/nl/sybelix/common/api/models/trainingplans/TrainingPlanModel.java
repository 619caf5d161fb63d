package nl.sybelix.common.api.models.trainingplans;

import nl.sybelix.common.api.models.GenericModel;

/**
 * The plan being set up: the options the user picks and the schedule the server returns for them.
 */
public class TrainingPlanModel extends GenericModel {
    public TrainingPlanOptions Options = new TrainingPlanOptions();
    public TrainingPlanSchedule Schedule;
}
