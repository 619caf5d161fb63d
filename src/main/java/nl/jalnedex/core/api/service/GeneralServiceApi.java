/*
 * Thin static wrappers that start asynchronous Retrofit requests on the general service returned
 * by RetrofitApiClient, from location lookups to map data and exception logging. Every method
 * follows one pattern: get the service from RetrofitApiClient, build the Call with the given
 * arguments, enqueue it with the caller's ApiCallback and return that same Call. Results reach the
 * caller only through the callback, while the returned Call is the handle for cancelling. The
 * class keeps no state of its own.
 */
package nl.jalnedex.core.api.service;

import java.util.List;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.AppAdModel;
import nl.sybelix.common.api.models.ExceptionModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.KaartModel;
import nl.sybelix.common.api.models.KwaliteitStatusModel;
import nl.sybelix.common.api.models.OefeningSamenvatting;
import nl.sybelix.common.api.models.WeatherInformationModel;

import retrofit2.Call;

public class GeneralServiceApi {

    /**
     * Private so the class is used only through its static methods and is never instantiated.
     */
    private GeneralServiceApi() {

    }

    public static Call GetWeersinformatie(
            Double latitude,
            Double longitude,
            ApiCallback<WeatherInformationModel> callback) {

        // The service is looked up on each call rather than cached here, so whatever instance
        // RetrofitApiClient currently holds is used.
        Call<WeatherInformationModel> call = RetrofitApiClient.getGeneralService().GetWeersinformatie(latitude, longitude);
        // enqueue returns at once and runs the request in the background; the callback fires on
        // success or failure, so nothing about the result is known when this method returns.
        call.enqueue(callback);

        // Returned so the caller can cancel the pending request; a Retrofit Call can be enqueued
        // only once, so it must not be enqueued again.
        return call;
    }

    public static Call GetKwaliteitStatus(Double latitude, Double longitude, ApiCallback<KwaliteitStatusModel> callback) {
        Call<KwaliteitStatusModel> call = RetrofitApiClient.getGeneralService().GetKwaliteitStatus(latitude, longitude);
        call.enqueue(callback);
        return call;
    }

    public static Call GetKaartSamenvatting(ApiCallback<KaartModel.KaartSamenvattingModel> callback) {
        Call<KaartModel.KaartSamenvattingModel> call = RetrofitApiClient.getGeneralService().GetKaartSamenvatting();
        call.enqueue(callback);
        return call;
    }

    public static Call GetKaartGegevensNew(int markerType, ApiCallback<KaartModel.KaartMarkersModel> callback) {
        Call<KaartModel.KaartMarkersModel> call = RetrofitApiClient.getGeneralService().GetKaartGegevensNew(markerType);
        call.enqueue(callback);
        return call;
    }

    public static Call GetKaartMarkerInfo(int markerType,int markerId, ApiCallback<KaartModel.KaartMarkerInfoModel> callback) {
        Call<KaartModel.KaartMarkerInfoModel> call = RetrofitApiClient.getGeneralService().GetKaartMarkerInfo(markerType,markerId);
        call.enqueue(callback);
        return call;
    }

    public static Call GetKaartGegevens(int aantalDagenVooruit, ApiCallback<KaartModel> callback) {
        Call<KaartModel> call = RetrofitApiClient.getGeneralService().GetKaartGegevens(aantalDagenVooruit);
        call.enqueue(callback);
        return call;
    }

    public static Call GetWinkelGegevens(ApiCallback<KaartModel> callback) {
        Call<KaartModel> call = RetrofitApiClient.getGeneralService().GetWinkelGegevens();
        call.enqueue(callback);
        return call;
    }

    public static Call GetGroepGegevens(ApiCallback<KaartModel> callback) {
        Call<KaartModel> call = RetrofitApiClient.getGeneralService().GetGroepGegevens();
        call.enqueue(callback);
        return call;
    }

    public static Call GetAppAdModel(ApiCallback<AppAdModel> callback) {
        Call<AppAdModel> call = RetrofitApiClient.getGeneralService().GetAppAdModel();
        call.enqueue(callback);
        return call;
    }

    public static Call IntervaltrainingOpslaan(String naam, List<OefeningSamenvatting> oefeningen, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = RetrofitApiClient.getGeneralService().IntervaltrainingOpslaan(naam, oefeningen);
        call.enqueue(callback);
        return call;
    }

    public static Call LogException(ExceptionModel model, ApiCallback<GenericModel> callback) {
        Call<GenericModel> call = RetrofitApiClient.getGeneralService().LogException(model);
        call.enqueue(callback);
        return call;
    }

}
