/*
 * Holds the values one week header shows: the plan name, the current and total week, and the
 * completed count against the week's total.
 */
package com.sybelix.trainingplans.adapters;

public class TrainingPlanOverviewSectionModel {

    public String TrainingPlanName;
    public int WeekCurrentWeekNumber;
    public int WeekTotalWeeks;
    public int CurrentWeekProgressCurrentValue;
    public int CurrentWeekProgressMaxValue;

    /**
     * The maximum comes before the current value here, so addSection passes the section size
     * fourth and the completed count fifth.
     */
    public TrainingPlanOverviewSectionModel(String trainingPlanName, int weekCurrentWeekNumber, int weekTotalWeeks, int weekProgressMaxValue, int weekProgressCurrentValue) {
        TrainingPlanName = trainingPlanName;
        WeekCurrentWeekNumber = weekCurrentWeekNumber;
        WeekTotalWeeks = weekTotalWeeks;

        CurrentWeekProgressCurrentValue = weekProgressCurrentValue;
        CurrentWeekProgressMaxValue = weekProgressMaxValue;
    }
}
