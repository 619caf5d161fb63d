package com.dornevik.eventapp.api;

import com.dornevik.eventapp.api.models.EventMediaModel;

import nl.sybelix.common.api.models.GenericModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface EventMediaService {
    /**
     * captureTime is "yyyy/MM/dd HH:mm:ss"; picture is the merged selfie as a jpg file.
     */
    @Multipart
    @POST("event/selfie/{eventId}")
    Call<GenericModel> uploadSelfie(@Path("eventId") int eventId, @Part MultipartBody.Part captureTime, @Part MultipartBody.Part picture);

    /** The overlays a selfie can be merged with: LinkUrl is the full image, PreviewUrl its thumbnail. */
    @GET("event/selfieoverlays/{eventId}")
    Call<EventMediaModel> getSelfieOverlays(@Path("eventId") int eventId);
}
