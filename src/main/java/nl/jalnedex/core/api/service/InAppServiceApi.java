/*
 * Static wrappers that start asynchronous Retrofit requests on the in-app service from
 * RetrofitApiClient. Each one enqueues the call with the caller's ApiCallback and returns the Call
 * for cancelling, keeping no state. The two purchase methods are answered with an OrderModel, and
 * the two training-plan checks with a GenericModel.
 */
package nl.jalnedex.core.api.service;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.OrderModel;

import retrofit2.Call;

public class InAppServiceApi {
    private InAppServiceApi() {
    }

    public static Call StartInAppPurchase(String productSKU, ApiCallback<OrderModel> callback) {
        Call<OrderModel> call = RetrofitApiClient.getInAppService().StartInAppPurchase(productSKU);
        call.enqueue(callback);
        return call;
    }

    public static Call CompleteInAppPurchase(
            String developerPayload,
            String productSKU,
            String jsonDataFromMarket,
            String signature,
            ApiCallback<OrderModel> callback) {

        // The four strings are passed on unchanged and in this order; nothing here checks the
        // signature or the JSON before sending.
        Call<OrderModel> call = RetrofitApiClient.getInAppService().CompleteInAppPurchase(
                developerPayload, productSKU, jsonDataFromMarket, signature);
        call.enqueue(callback);
        return call;
    }

    public static Call canStartTrainingPlan(ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = RetrofitApiClient.getInAppService().canStartTrainingPlan();
        call.enqueue(callback);
        return call;
    }

    public static Call CanStartCustomTrainingPlan(ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = RetrofitApiClient.getInAppService().CanStartCustomTrainingPlan();
        call.enqueue(callback);
        return call;
    }
}
