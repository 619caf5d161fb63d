package nl.jalnedex.core.api.service;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.api.models.PostPositionRequest;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;

public class EventAppServiceApi {

    /***
     * Submit new position details to MMT live tracking system
     * @param eventId EventId
     * @param positionRequest Position request object
     * @param callback The callback
     * @return The enqueued call
     */
    public static Call postLiveTrackingPositionUpdate(int eventId, PostPositionRequest positionRequest, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = RetrofitApiClient.getEventAppService().postLiveTrackingPositionUpdate(eventId, positionRequest);
        call.enqueue(callback);

        return call;
    }
}
