/*
 * Declares Retrofit calls for in-app purchases and for checks on training plans. Each returns a
 * Call that runs only when the caller executes or enqueues it. The two POST calls send all their
 * values as URL query parameters, not in a request body.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.OrderModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface InAppService {

    @POST("/android/StartInAppPurchase")
    Call<OrderModel> StartInAppPurchase(@Query("productSKU") String productSKU);

    @POST("/android/CompleteInAppPurchase")
    Call<OrderModel> CompleteInAppPurchase(@Query("developerPayload") String developerPayload, @Query("productSKU") String productSKU, @Query("jsonDataFromMarket") String jsonDataFromMarket, @Query("signature") String signature);

    @GET("/android/CanStartTrainingPlan")
    Call<GenericModel> canStartTrainingPlan();

    @GET("/android/CanStartCustomTrainingPlan")
    Call<GenericModel> CanStartCustomTrainingPlan();
}
