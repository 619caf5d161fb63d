/*
 * Declares two Retrofit GET calls that return a HardloopspelTegelModel: one looked up by a
 * latitude and longitude pair, and one by a hexagon id.
 */
package nl.jalnedex.core.api.service;

import nl.sybelix.common.api.models.HardloopspelTegelModel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface HardloopSpelService {

    @GET("/android/HardloopspelTegelsNabij")
    Call<HardloopspelTegelModel> HardloopspelTegelsNabij(@Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @GET("/android/GetHardloopspelTegelStand")
    Call<HardloopspelTegelModel> GetHardloopspelTegelStand(@Query("id") int hexagonId);
}
