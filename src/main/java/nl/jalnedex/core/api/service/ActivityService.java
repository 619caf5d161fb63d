/*
 * Declares the activity saving, editing and live-tracking endpoints. The proxy is created on
 * RetrofitApiClient's main adapter, and ActivityServiceApi wraps the live calls and TijdOpslaan.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.LiveModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ActivityService {

    /**
     * The model is sent as the JSON body, with v=3 fixed in the query.
     */
    @POST("/android/tijdopslaan?v=3")
    Call<TijdOpslaanModel> TijdOpslaan(@Body ActivitySaveModel model);

    @GET("/json/livestart")
    Call<LiveModel> LiveStart(@Query("parcoursId") Integer parcoursId);

    /**
     * Each primitive becomes its decimal text, so a speed of 3.5 gives speed=3.5; only a null
     * trackId drops its id parameter.
     */
    @GET("/json/live")
    Call<LiveModel> LiveUpdate(@Query("time") long time, @Query("dist") int distance, @Query("speed") double speed, @Query("lat") double latitude, @Query("lon") double longitude, @Query("alt") double altitude, @Query("acc") int accuracy, @Query("id") Integer trackId);

    @GET("/json/livepause")
    Call<LiveModel> LivePause();

    @GET("/json/livestop")
    Call<LiveModel> LiveStop();

    @GET("/android/GetMijnLiveTrack")
    Call<LiveModel> LiveTrackLaden();

    /**
     * gpsInfo is sent as query parameter v; null Integers such as gearId are omitted, while tijdId
     * is a long and is always sent.
     */
    @POST("/android/activityUpdate")
    Call<TijdOpslaanModel> ActivityUpdate(@Query("tijdId") long tijdId, @Query("v") String gpsInfo, @Query("emi") Integer averageHeartbeat, @Query("opmerkingen") String notes, @Query("uitrustingId") Integer gearId, @Query("feeling") Integer feeling);

    @POST("/android/deleteActivity")
    Call<GenericModel> DeleteActivity(@Query("tijdId") long tijdId);
}
