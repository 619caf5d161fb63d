/*
 * Declares the live-service endpoints for participant positions, event status, participant search
 * and lookup, following, leaderboards, results and follow status. It is built on its own Retrofit
 * instance with a separate base URL but shares the same HTTP client. Because of that, the
 * interceptor's query parameters and the disk cache apply here too. Some lookups exist both as a
 * Call and as an RxJava Observable with the same path and parameters.
 */
package com.dornevik.eventapp.api;

import com.dornevik.eventapp.api.models.FollowStatusResponse;
import com.dornevik.eventapp.api.models.leaderboards.GetLeaderboardListResponse;
import com.dornevik.eventapp.api.models.leaderboards.GetLeaderboardResponse;
import com.dornevik.eventapp.api.models.results.GetOverallResultsResponse;
import com.dornevik.eventapp.api.models.results.GetPersonalResultsResponse;
import com.dornevik.eventapp.api.models.results.GetSearchResultsResponse;
import com.dornevik.eventapp.livetracking.models.FindParticipantsResponse;
import com.dornevik.eventapp.livetracking.models.FollowRequest;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;

import java.util.List;
import java.util.Set;

import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface EventLiveService {
    @GET("api/v1/position/{eventId}")
    Observable<GetPositionResponse> GetParticipantPositionsObservable(@Path("eventId") int eventId, @Query("cc") List<String> chipcode, @Query("t") String timeOfEstimationUtc);

    @GET("api/v1/position/{eventId}")
    Call<GetPositionResponse> GetParticipantPositions(@Path("eventId") int eventId, @Query("cc") List<String> chipcode, @Query("t") String timeOfEstimationUtc);

    /**
     * The leading slash resolves this path from the host root and drops any path segment of the
     * base URL. Paths without the slash are appended to the base URL instead.
     */
    @GET("/api/v1/event/{eventId}/status")
    Observable<GetPositionResponse> getEventStatus(@Path("eventId") int eventId);

    @GET("api/v1/participants/{eventId}")
    Call<FindParticipantsResponse> FindParticipants(@Path("eventId") int eventId, @Query("q") String query);

    @GET("api/v1/participants/{eventId}")
    Observable<FindParticipantsResponse> FindParticipantsObservable(@Path("eventId") int eventId, @Query("q") String query);

    @GET("/api/v1/participants/{eventId}/get")
    Call<FindParticipantsResponse> FindParticipantsByExternalId(@Path("eventId") int eventId, @Query("id") List<String> externalId);


    /**
     * The Gson converter serializes the FollowRequest as the JSON body, while externalId goes into
     * the path.
     */
    @POST("api/v1/participants/{eventId}/follow/{externalId}")
    Call<GenericModel> Follow(@Path("eventId") int eventId, @Path("externalId") String externalId, @Body FollowRequest followRequest);

    @POST("api/v1/participants/{eventId}/unfollow/{externalId}")
    Call<GenericModel> Unfollow(@Path("eventId") int eventId, @Path("externalId") String externalId);

    @GET("api/v1/leaderboard/list/{eventId}")
    Call<GetLeaderboardListResponse> getLeaderboardList(@Path("eventId") int eventId);

    @GET("api/v1/leaderboard/merged/{eventId}/definition/{leaderboardId}")
    Call<GetLeaderboardResponse> getLeaderboard(@Path("eventId") int eventId, @Path("leaderboardId") long leaderboardId);

    @GET("api/v1/results/{eventId}/overall")
    Call<GetOverallResultsResponse> getResults(@Path("eventId") int eventId);

    @GET("api/v1/results/{eventId}/find/chipcodes")
    Call<GetSearchResultsResponse> getResultByChipcode(@Path("eventId") int eventId, @Query("chipcodes") List<String> chipCodes);

    @GET("api/v1/results/{eventId}/search")
    Call<GetSearchResultsResponse> getResultsByNameOrBib(@Path("eventId") int eventId, @Query("q") String query);

    /**
     * Because the ids come as a Set, duplicates are gone before they become repeated id
     * parameters.
     */
    @GET("api/v1/results/{eventId}/find/externalIds")
    Call<GetPersonalResultsResponse> getResultsByExternalId(@Path("eventId") int eventId, @Query("id") Set<String> externalIds);
    @GET("api/v1/results/{eventId}/find/externalIds")
    Observable<GetPersonalResultsResponse> getResultsByExternalIdObservable(@Path("eventId") int eventId, @Query("id") Set<String> externalIds);

    @GET("api/v1/event/{eventId}/registration/{externalId}/followstatus")
    Call<FollowStatusResponse> getFollowStatus(@Path("eventId") int eventId, @Path("externalId") String externalId);
}
