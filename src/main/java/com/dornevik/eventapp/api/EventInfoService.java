/*
 * Declares the Retrofit endpoints for an event's setup, Facebook, news and Twitter updates,
 * notifications, races, photos, videos and configuration, each keyed by an integer event id placed
 * in the URL path. Most methods return a Call that the caller enqueues. getEventConfig returns an
 * RxJava Observable, which depends on the RxJava call adapter registered on the builder that
 * creates this interface. Several endpoints come in Get and Refresh pairs that hit the same path
 * and differ only in the Cache-Control header value they carry.
 */
package com.dornevik.eventapp.api;

import com.dornevik.eventapp.api.models.EventAppSetupModel;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.api.models.EventNewsModel;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

import rx.Observable;

public interface EventInfoService {
    @GET("event/AppSetup/{id}")
    Call<EventAppSetupModel> getEventAppSetupModel(@Path("id") int eventId);

    @Headers("Cache-Control: 1800")
    @GET("event/facebookupdates/{id}")
    Call<EventNewsModel> GetEventFacebookUpdates(@Path("id") int eventId);

    /**
     * Same path as GetEventFacebookUpdates but without a Cache-Control header of its own, whereas
     * RefreshEventNewsUpdates sends an explicit 0.
     */
    @GET("event/facebookupdates/{id}")
    Call<EventNewsModel> RefreshEventFacebookUpdates(@Path("id") int eventId);

    @Headers("Cache-Control: 28800")
    @GET("event/newsupdates/{id}")
    Call<EventNewsModel> GetEventNewsUpdates(@Path("id") int eventId);

    @Headers("Cache-Control: 0")
    @GET("event/newsupdates/{id}")
    Call<EventNewsModel> RefreshEventNewsUpdates(@Path("id") int eventId);

    @Headers("Cache-Control: 600")
    @GET("event/notifications/{eventId}")
    Call<EventNewsModel> getEventNotifications(@Path("eventId") int eventId);

    @Headers("Cache-Control: 7200")
    @GET("event/races/{eventId}")
    Call<EventRacesModel> GetEventTracks(@Path("eventId") int eventId);

    @Headers("Cache-Control: 1800")
    @GET("event/twitterupdates/{id}")
    Call<EventNewsModel> GetEventTwitterUpdates(@Path("id") int eventId);

    @GET("event/twitterupdates/{id}")
    Call<EventNewsModel> RefreshEventTwitterUpdates(@Path("id") int eventId);

    @Headers("Cache-Control: 0")
    @GET("event/photos/{id}")
    Call<EventMediaModel> RefreshEventPhotos(@Path("id") int eventId);

    @Headers("Cache-Control: 0")
    @GET("event/videos/{id}")
    Call<EventMediaModel> RefreshEventVideos(@Path("id") int eventId);

    @Headers("Cache-Control: 28800")
    @GET("event/photos/{id}")
    Call<EventMediaModel> GetEventPhotos(@Path("id") int eventId);

    @Headers("Cache-Control: 28800")
    @GET("event/videos/{id}")
    Call<EventMediaModel> GetEventVideos(@Path("id") int eventId);

    /**
     * The only Observable here, so the request goes out when the Observable is subscribed, not
     * when this method returns.
     */
    @Headers("Cache-Control: 900")
    @GET("event/configuration/{eventId}")
    Observable<EventConfigurationModel> getEventConfig(@Path("eventId") int eventId);
}
