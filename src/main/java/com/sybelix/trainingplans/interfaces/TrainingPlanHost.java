package com.sybelix.trainingplans.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;

/**
 * Implemented by the training plan activities; their fragments reach the shared plan data and the
 * activity's navigation through it.
 */
public interface TrainingPlanHost {
    TrainingPlanModel getTrainingPlanModel();

    @Nullable
    SchemaDetailsModel getSchemaDetailsModel();

    void clearBackStack();

    void redirectToWorkoutActivity(@NonNull InschrijvingModel inschrijvingModel);

    void showShareDialog();

    void downloadSchemaModel(ApiCallback<SchemaDetailsModel> callback);
}
