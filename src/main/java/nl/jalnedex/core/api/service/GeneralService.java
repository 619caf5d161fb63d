package nl.jalnedex.core.api.service;

import java.util.List;

import nl.sybelix.common.api.models.AppAdModel;
import nl.sybelix.common.api.models.ExceptionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.KaartModel;
import nl.sybelix.common.api.models.KwaliteitStatusModel;
import nl.sybelix.common.api.models.OefeningSamenvatting;
import nl.sybelix.common.api.models.WeatherInformationModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GeneralService {

    /**
     * Gets data for a map
     * @param aantalDagenVooruit Number of days ahead
     * @return Returns summary of data
     */
    @GET("/android/kaartgegevens?v=2")
    @Headers("Cache-Control: " + 2 * 60 * 60)
    Call<KaartModel> GetKaartGegevens( @Query("aantalDagenVooruit") int aantalDagenVooruit);

    @GET("/android/kaartgegevens?v=5")
    @Headers("Cache-Control: " + 48 * 60 * 60)
    Call<KaartModel.KaartMarkersModel> GetKaartGegevensNew(@Query ("filterMarkerType") int filterMarkerType);

    @GET("/android/kaartmarkerinfo?v=5")
    @Headers("Cache-Control: " + 48 * 60 * 60)
    Call<KaartModel.KaartMarkerInfoModel> GetKaartMarkerInfo(@Query ("markerType") int markerType, @Query ("markerId") int markerId);

    @GET("/android/kaartsamenvatting?v=5")
    @Headers("Cache-Control: " + 48 * 60 * 60)
    Call<KaartModel.KaartSamenvattingModel> GetKaartSamenvatting();

    /**
     * Gets shop data
     * @return Returns shop data
     */
    @GET("/android/winkelgegevens")
    @Headers("Cache-Control: " + 48 * 60 * 60)
    Call<KaartModel> GetWinkelGegevens();

    /**
     * Gets data for groepen tab
     * @return Returns groepen data
     */
    @GET("/android/groepgegevens")
    @Headers("Cache-Control: " + 48 * 60 * 60)
    Call<KaartModel> GetGroepGegevens();


    @GET("/android/apptopad")
    @Headers("Cache-Control: " + 4 * 60 * 60)
    Call<AppAdModel> GetAppAdModel();

    /***
     * Gets quality status information
     * @return The model
     */
    @GET("/android/KwaliteitStatus")
    Call<KwaliteitStatusModel> GetKwaliteitStatus(@Query("latitude") Double latitude, @Query("longitude") Double longitude);

    /**
     * Gets weather information
     * @param latitude The latitude
     * @param longitude The longitude
     * @return A weatherinfomodel
     */
    @GET("/android/Weersinformatie")
    @Headers("Cache-Control: " + 3 * 60 * 60)
    Call<WeatherInformationModel> GetWeersinformatie(@Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @POST("/android/IntervaltrainingToevoegen")
    Call<GenericModel> IntervaltrainingOpslaan(@Query("naam") String naam, @Body List<OefeningSamenvatting> model);

    /**
     * Logs an exception
     * @param model The exception model
     * @return The generic model
     */
    @POST("/android/logexception")
    Call<GenericModel> LogException(@Body ExceptionModel model);
}
