/*
 * Exposes a subset of the live-service endpoints as static helpers. Each helper creates a call
 * through the EventRetrofitApiClient singleton, enqueues it with the given ApiCallback and returns
 * the Call so the caller can cancel it. The Observable variants and event status are not wrapped
 * here. Follow is the one helper that changes its input: it stamps the app's current LCID onto the
 * FollowRequest before sending.
 */
package com.dornevik.eventapp.api;

import com.dornevik.eventapp.EventApp;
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

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;

public class EventLiveServiceApi {
    public static Call<FindParticipantsResponse> FindParticipants(int eventId, String query, ApiCallback<FindParticipantsResponse> callback) {
        Call<FindParticipantsResponse> call = EventRetrofitApiClient.getLiveService().FindParticipants(eventId, query);
        call.enqueue(callback);
        return call;
    }

    /**
     * The request passed in is modified: its PreferredLcid is overwritten with the app's LCID,
     * whatever the caller had set.
     */
    public static Call<GenericModel> Follow(int eventId, String externalId, FollowRequest request, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = EventRetrofitApiClient.getLiveService().Follow(eventId, externalId, request);
        // This is set after the Call is created but before enqueue. Retrofit converts the body
        // when the call is run, not when it is created, so this value is the one that gets
        // serialized.
        request.PreferredLcid = EventApp.getApp().getLCID();
        call.enqueue(callback);
        return call;
    }

    public static Call<GenericModel> Unfollow(int eventId, String externalId, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = EventRetrofitApiClient.getLiveService().Unfollow(eventId, externalId);
        call.enqueue(callback);
        return call;
    }

    /**
     * at is passed through unchanged as the t query parameter, and each chip code becomes its own
     * cc parameter.
     */
    public static Call<GetPositionResponse> GetParticipantPositions(int eventId, List<String> chipCodes, String at, ApiCallback<GetPositionResponse> callback) {
        Call<GetPositionResponse> call = EventRetrofitApiClient.getLiveService().GetParticipantPositions(eventId, chipCodes, at);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetLeaderboardListResponse> getLeaderboardList(int eventId, ApiCallback<GetLeaderboardListResponse> callback) {
        Call<GetLeaderboardListResponse> call = EventRetrofitApiClient.getLiveService().getLeaderboardList(eventId);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetLeaderboardResponse> getLeaderboard(int eventId, long leaderboardId, ApiCallback<GetLeaderboardResponse> callback) {
        Call<GetLeaderboardResponse> call = EventRetrofitApiClient.getLiveService().getLeaderboard(eventId, leaderboardId);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetOverallResultsResponse> getResults(int eventId, ApiCallback<GetOverallResultsResponse> callback) {
        Call<GetOverallResultsResponse> call = EventRetrofitApiClient.getLiveService().getResults(eventId);
        call.enqueue(callback);
        return call;
    }

    /**
     * Chip codes go out as repeated chipcodes parameters, one per list entry. The reply type is
     * the same one that getResultsByNameOrBib uses.
     */
    public static Call<GetSearchResultsResponse> getResultByChipcode(int eventId, List<String> chipCodes, ApiCallback<GetSearchResultsResponse> callback) {
        Call<GetSearchResultsResponse> call = EventRetrofitApiClient.getLiveService().getResultByChipcode(eventId, chipCodes);
        call.enqueue(callback);
        return call;
    }

    public static Call<GetSearchResultsResponse> getResultsByNameOrBib(int eventId, String query, ApiCallback<GetSearchResultsResponse> callback) {
        Call<GetSearchResultsResponse> call = EventRetrofitApiClient.getLiveService().getResultsByNameOrBib(eventId, query);
        call.enqueue(callback);
        return call;
    }

    /**
     * The external ids reach the service as repeated id parameters, and an empty set sends none.
     */
    public static Call<GetPersonalResultsResponse> getResultsByExternalId(int eventId, Set<String> externalIds, ApiCallback<GetPersonalResultsResponse> callback) {
        Call<GetPersonalResultsResponse> call = EventRetrofitApiClient.getLiveService().getResultsByExternalId(eventId, externalIds);
        call.enqueue(callback);
        return call;
    }

    /**
     * participantId fills the externalId path segment of the follow-status endpoint.
     */
    public static Call<FollowStatusResponse> getFollowStatus(int eventId, String participantId, ApiCallback<FollowStatusResponse> callback) {
        Call<FollowStatusResponse> call = EventRetrofitApiClient.getLiveService().getFollowStatus(eventId, participantId);
        call.enqueue(callback);
        return call;
    }

    /**
     * Uses the root-relative participants path. Here query is the list of external ids, not a
     * search string, and each id becomes a separate id parameter.
     */
    public static Call<FindParticipantsResponse> FindParticipantsByExternalId(int eventId, List<String> query, ApiCallback<FindParticipantsResponse> callback) {
        Call<FindParticipantsResponse> call = EventRetrofitApiClient.getLiveService().FindParticipantsByExternalId(eventId, query);
        call.enqueue(callback);
        return call;
    }
}
