/*
 * Static wrappers that take the ActivityService proxy from RetrofitApiClient, enqueue the
 * live-tracking and save calls with the given callback, and return the call so the caller can
 * cancel it.
 */
package nl.jalnedex.core.api.service;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.ActivitySaveModel;
import nl.sybelix.common.api.models.LiveModel;
import nl.sybelix.common.api.models.TijdOpslaanModel;

import retrofit2.Call;

public class ActivityServiceApi {
    /**
     * Private so that the class is used only through its static methods.
     */
    private ActivityServiceApi()
    {

    }

    /**
     * A null parcoursId sends livestart with no parcoursId parameter.
     */
    public static Call LiveStart(Integer parcoursId, ApiCallback<LiveModel> callback)
    {
        Call<LiveModel> call = RetrofitApiClient.getActivityService().LiveStart(parcoursId);
        call.enqueue(callback);

        return call;
    }

    /**
     * Arguments map in order onto ActivityService.LiveUpdate; lattitude becomes the lat parameter,
     * and a null id omits the id parameter.
     */
    public static Call LiveUpdate(long time, int distance, double speed, double lattitude, double longitude, double altitude, int accuracy, Integer id, ApiCallback<LiveModel> callback)
    {
        Call<LiveModel> call = RetrofitApiClient.getActivityService().LiveUpdate(time, distance, speed, lattitude, longitude, altitude, accuracy, id);
        call.enqueue(callback);

        return call;
    }

    public static Call LivePause(ApiCallback<LiveModel> callback)
    {
        Call<LiveModel> call = RetrofitApiClient.getActivityService().LivePause();
        call.enqueue(callback);

        return call;
    }

    public static Call LiveStop(ApiCallback<LiveModel> callback)
    {
        Call<LiveModel> call = RetrofitApiClient.getActivityService().LiveStop();
        call.enqueue(callback);

        return call;
    }

    public static Call LiveTrackLaden(ApiCallback<LiveModel> callback)
    {
        Call<LiveModel> call = RetrofitApiClient.getActivityService().LiveTrackLaden();
        call.enqueue(callback);

        return call;
    }

    /**
     * The shared Gson serializes the model, so any Date fields are written by ISODateSerializer.
     */
    public static Call TijdOpslaan(ActivitySaveModel model, ApiCallback<TijdOpslaanModel> callback)
    {
        Call<TijdOpslaanModel> call = RetrofitApiClient.getActivityService().TijdOpslaan(model);
        call.enqueue(callback);
        return call;
    }
}
