/*
 * Declares the main-host endpoints that connect a bib for an event using a birthdate and a
 * GPS-approval flag, undo that by external id, and check whether connecting is allowed.
 */
package com.dornevik.eventapp.api;

import com.dornevik.eventapp.api.models.BibConnectModel;
import com.dornevik.eventapp.api.models.CanConnectBibModel;

import nl.sybelix.common.api.models.GenericModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TrackMeService {

    /**
     * Boolean rather than boolean, so a null flag is left out of the query.
     */
    @POST("/event/connectbib/{eventId}")
    Call<BibConnectModel> connectBib(@Path("eventId") int eventId, @Query("bib") String bib, @Query("birthdate") String birthdate, @Query("isGpsTrackingApproved") Boolean isGpsTrackingApproved);

    @POST("/event/unconnectbib/{eventId}")
    Call<GenericModel> unconnectBib(@Path("eventId") int eventId, @Query("externalId") String externalId);

    @GET("/event/canconnectbib/{eventId}")
    Call<CanConnectBibModel> canConnectBib(@Path("eventId") int eventId);
}
