/*
 * Declares the training-plan HTTP endpoints as a Retrofit interface. Paths are resolved against
 * the base URL set in TrainingPlanApiClient, and request and response bodies go through its Gson
 * converter. Each method only returns an unstarted Call; TrainingServiceApi starts them.
 */
package com.sybelix.trainingplans.api;

import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TrainingService {

    @GET("android/trainingplans")
    Call<SchemaModel> getTrainingPlan(@Query("type") int trainingPlanType, @Query("distance") Integer distance);

    @POST("api/trainingplans/generate")
    Call<TrainingPlanModel> submitTrainingPlan(@Body TrainingPlanOptions trainingPlanOptions);

    @POST("api/trainingplans/schedule/{id}")
    Call<TrainingPlanModel> getSchedule(@Path("id") String userGuid, @Body TrainingPlanOptions trainingPlanOptions);

    @POST("api/trainingplans/save")
    Call<TrainingPlanModel> save(@Body TrainingPlanOptions trainingPlanOptions);

    @POST("android/DeleteMijnSchema")
    Call<GenericModel> delete(@Body String body, @Query("SchemaUserId") int schemaUserId);

    @GET("android/getmijnschema")
    Call<SchemaDetailsModel> getMijnSchema();

    @GET("android/getmijntrainingen")
    Call<StatistiekenVoorGebruikerModel> getMijnTrainingen();

    @GET("android/getinschrijvingdetails")
    Call<InschrijvingModel> getInschrijvingDetails(@Query("id") Integer schemaUserId, @Query("trainingId") Integer schemaId, @Query("parcoursId") Integer schemaTrainingId, @Query("tijdId") Integer schemaCurrentDay);
}
