/*
 * Static wrappers that start asynchronous Retrofit requests on the HardloopSpel service from
 * RetrofitApiClient, either for tiles near a coordinate or for the standing of one tile by hexagon
 * id. Each enqueues the call with the caller's ApiCallback and returns the Call so it can be
 * cancelled.
 */
package nl.jalnedex.core.api.service;

import nl.jalnedex.core.api.RetrofitApiClient;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.HardloopspelTegelModel;

import retrofit2.Call;

public class HardloopSpelServiceApi {
    private HardloopSpelServiceApi() {
    }

    public static Call HardloopspelTegelsNabij(Double latitude, Double longitude, ApiCallback<HardloopspelTegelModel> callback) {
        Call<HardloopspelTegelModel> call = RetrofitApiClient.getHardloopSpelService().HardloopspelTegelsNabij(latitude, longitude);
        call.enqueue(callback);
        return call;
    }

    public static Call GetHardloopspelTegelStand(int hexagonId, ApiCallback<HardloopspelTegelModel> callback) {
        Call<HardloopspelTegelModel> call = RetrofitApiClient.getHardloopSpelService().GetHardloopspelTegelStand(hexagonId);
        call.enqueue(callback);
        return call;
    }
}
