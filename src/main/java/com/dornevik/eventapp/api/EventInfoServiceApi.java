/*
 * Wraps each EventInfoService call in a one-step helper that starts the request asynchronously.
 * Every helper has the same shape: it looks up the service through the EventRetrofitApiClient
 * singleton, creates the call for the event id, enqueues it with the given ApiCallback and returns
 * it. Results arrive only through the callback, and the returned Call lets a screen cancel a
 * request that is still running. EventRetrofitApiClient.init must have run first, or the service
 * lookup fails with a NullPointerException.
 */
package com.dornevik.eventapp.api;

import com.dornevik.eventapp.api.models.EventAppSetupModel;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.api.models.EventNewsModel;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;

public class EventInfoServiceApi {
    private EventInfoServiceApi() {
        // static helpers only
    }

    /**
     * Handing apiCallback straight to enqueue requires ApiCallback to be a Retrofit Callback for
     * the same model type. The parsed model or the failure is delivered there, not returned from
     * this method.
     */
    public static Call<EventRacesModel> GetEventTracks(int eventId, ApiCallback<EventRacesModel> apiCallback) {
        Call<EventRacesModel> call = EventRetrofitApiClient.getEventInfoService().GetEventTracks(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventNewsModel> GetEventNewsUpdates(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().GetEventNewsUpdates(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    /**
     * Same endpoint as GetEventNewsUpdates. The service method here carries a Cache-Control value
     * of 0 instead of 28800.
     */
    public static Call<EventNewsModel> RefreshEventNewsUpdates(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().RefreshEventNewsUpdates(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventNewsModel> GetEventTwitterUpdates(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().GetEventTwitterUpdates(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    /**
     * The service method behind this sends no Cache-Control header of its own, while
     * GetEventTwitterUpdates sends 1800.
     */
    public static Call<EventNewsModel> RefreshEventTwitterUpdates(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().RefreshEventTwitterUpdates(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventNewsModel> GetEventFacebookUpdates(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().GetEventFacebookUpdates(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventNewsModel> RefreshEventFacebookUpdates(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().RefreshEventFacebookUpdates(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventMediaModel> GetEventPhotos(int eventId, ApiCallback<EventMediaModel> apiCallback) {
        Call<EventMediaModel> call = EventRetrofitApiClient.getEventInfoService().GetEventPhotos(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventMediaModel> GetEventVideos(int eventId, ApiCallback<EventMediaModel> apiCallback) {
        Call<EventMediaModel> call = EventRetrofitApiClient.getEventInfoService().GetEventVideos(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    /**
     * Photos and videos refresh with a Cache-Control value of 0, against 28800 for their Get
     * counterparts.
     */
    public static Call<EventMediaModel> RefreshEventPhotos(int eventId, ApiCallback<EventMediaModel> apiCallback) {
        Call<EventMediaModel> call = EventRetrofitApiClient.getEventInfoService().RefreshEventPhotos(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventMediaModel> RefreshEventVideos(int eventId, ApiCallback<EventMediaModel> apiCallback) {
        Call<EventMediaModel> call = EventRetrofitApiClient.getEventInfoService().RefreshEventVideos(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    /**
     * Each call to a helper builds a new Call object, and a Retrofit Call runs only once, so
     * fetching again means calling the helper again.
     */
    public static Call<EventAppSetupModel> getEventAppSetupModel(int eventId, ApiCallback<EventAppSetupModel> apiCallback) {
        Call<EventAppSetupModel> call = EventRetrofitApiClient.getEventInfoService().getEventAppSetupModel(eventId);
        call.enqueue(apiCallback);
        return call;
    }

    public static Call<EventNewsModel> getEventNotifications(int eventId, ApiCallback<EventNewsModel> apiCallback) {
        Call<EventNewsModel> call = EventRetrofitApiClient.getEventInfoService().getEventNotifications(eventId);
        call.enqueue(apiCallback);
        return call;
    }
}
