/*
 * Declares the one position post, served by RetrofitApiClient's second adapter on the live or test
 * host; eventId fills the path segment.
 */
package nl.jalnedex.core.api.service;

import nl.jalnedex.core.api.models.PostPositionRequest;
import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EventAppService {

    @POST("/api/v1/position/{eventId}")
    Call<GenericModel> postLiveTrackingPositionUpdate(@Path("eventId") int eventId, @Body PostPositionRequest positionRequest);
}
