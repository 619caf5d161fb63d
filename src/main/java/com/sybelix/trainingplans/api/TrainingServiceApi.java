/*
 * Wraps each TrainingService endpoint in a static method that builds the call and enqueues it
 * right away with the caller's ApiCallback. The started Call is returned so that callers can
 * cancel it. All of these methods read the service from TrainingPlanApiClient, so init must run
 * before any of them is used. None of them blocks: results arrive only through the callback.
 */
package com.sybelix.trainingplans.api;

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

import retrofit2.Call;

public class TrainingServiceApi {

    /**
     * The private constructor prevents instances; only the static methods are used.
     */
    private TrainingServiceApi() {
    }

    public static Call getTrainingPlan(int trainingPlanType, Integer distance, ApiCallback<SchemaModel> callback) {
        Call<SchemaModel> call = TrainingPlanApiClient.getService().getTrainingPlan(trainingPlanType, distance);
        // enqueue runs the request asynchronously, and on Android Retrofit delivers the callback
        // on the main thread.
        call.enqueue(callback);
        return call;
    }

    public static Call submitTrainingPlan(TrainingPlanOptions trainingPlanOptions, ApiCallback<TrainingPlanModel> callback) {
        Call<TrainingPlanModel> call = TrainingPlanApiClient.getService().submitTrainingPlan(trainingPlanOptions);
        call.enqueue(callback);
        return call;
    }

    public static Call getSchedule(String userGuid, TrainingPlanOptions trainingPlanOptions, ApiCallback<TrainingPlanModel> callback) {
        Call<TrainingPlanModel> call = TrainingPlanApiClient.getService().getSchedule(userGuid, trainingPlanOptions);
        call.enqueue(callback);
        return call;
    }

    public static Call save(TrainingPlanOptions trainingPlanOptions, ApiCallback<TrainingPlanModel> callback) {
        Call<TrainingPlanModel> call = TrainingPlanApiClient.getService().save(trainingPlanOptions);
        call.enqueue(callback);
        return call;
    }

    public static Call delete(String body, int schemaUserId, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = TrainingPlanApiClient.getService().delete(body, schemaUserId);
        call.enqueue(callback);
        return call;
    }

    public static Call getMijnSchema(ApiCallback<SchemaDetailsModel> callback) {
        Call<SchemaDetailsModel> call = TrainingPlanApiClient.getService().getMijnSchema();
        call.enqueue(callback);
        return call;
    }

    public static Call getMijnTrainingen(ApiCallback<StatistiekenVoorGebruikerModel> callback) {
        Call<StatistiekenVoorGebruikerModel> call = TrainingPlanApiClient.getService().getMijnTrainingen();
        call.enqueue(callback);
        return call;
    }


    public static Call getInschrijvingDetails(Integer inschrijvingId, Integer trainingId, Integer parcoursId, Integer tijdId, ApiCallback<InschrijvingModel> callback) {
        // The arguments are passed in order, so inschrijvingId becomes the "id" query parameter
        // and tijdId becomes "tijdId".
        Call<InschrijvingModel> call = TrainingPlanApiClient.getService().getInschrijvingDetails(inschrijvingId, trainingId, parcoursId, tijdId);
        call.enqueue(callback);
        return call;
    }
}
