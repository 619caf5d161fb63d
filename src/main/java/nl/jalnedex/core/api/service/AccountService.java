/*
 * Declares the account and statistics endpoints as a Retrofit interface. RetrofitApiClient creates
 * the proxy on its main adapter, and AccountServiceApi enqueues most of the calls. Query arguments
 * are appended alongside the parameters that GeneralRequestInterceptor adds, and Retrofit leaves
 * out any parameter whose value is null. Paths that start with a slash replace any path in the
 * base URL; the path of IsGebruikersnaamBeschikbaar has no slash and is resolved relative to the
 * base URL's path.
 */
package nl.jalnedex.core.api.service;

import java.util.Date;
import java.util.List;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GearModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.InschrijvingenModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface AccountService {

    @GET("/android/statistiekenvoorgebruiker")
    Call<StatistiekenVoorGebruikerModel> GetProfiel();

    /**
     * Same path as GetProfiel; the fixed v=2 stays in front of the parameters the interceptor
     * appends.
     */
    @GET("/android/statistiekenvoorgebruiker?v=2")
    Call<StatistiekenVoorGebruikerModel> GetProfielv2();

    /**
     * Goes through the RxJava call adapter and returns an Observable that sends the request only
     * when subscribed, unlike getStatsForUser's Call.
     */
    @GET("/android/StatsForUser")
    Observable<StatistiekenVoorGebruikerModel> getStatsForUserObservable(@Query("from") String fromDate, @Query("till") String tillDate);

    @GET("/android/StatsForUser")
    Call<StatistiekenVoorGebruikerModel> getStatsForUser(@Query("from") String from, @Query("till") String till);

    @GET("/android/GetGeplandeTijden")
    Call<StatistiekenVoorGebruikerModel> GetGeplandeTijden();

    @GET("/android/GetMijnIntervaltrainingen")
    Call<InschrijvingenModel> GetMijnTrainingen();

    @GET("/android/GetMijnRoutes")
    Call<InschrijvingenModel> GetMijnRoutes();

    /**
     * Null ids are left out of the query, so callers can pass only the ids they have.
     */
    @GET("/android/getinschrijvingdetails")
    Call<Inschrijving> GetInschrijving(@Query("id") Integer inschrijvingsId, @Query("trainingId") Integer trainingId, @Query("parcoursId") Integer parcoursId, @Query("tijdId") Integer tijdId);

    @GET("/android/GetTijdenVrienden")
    Call<StatistiekenVoorGebruikerModel> GetTijdenVrienden();

    /**
     * The Date bounds become query text through RetrofitApiClient's Date converter; null bounds
     * are omitted.
     */
    @GET("/android/ZoekMijnTijden")
    Call<StatistiekenVoorGebruikerModel> ZoekMijnTijden(@Query("afstandMin") Integer afstandMin, @Query("afstandMax") Integer afstandMax, @Query("datumMin") Date datumMin, @Query("datumMax") Date datumMax);

    @GET("/android/GetMyGear")
    Call<GearModel> GetMyGear();

    @POST("/android/login")
    Call<LoginModel> Login(@Query("username") String username, @Query("password") String password);

    @POST("/android/aanmelden")
    Call<LoginModel> Aanmelden(@Query("email") String email, @Query("password") String password, @Query("name") String name, @Query("nieuwsbrief") boolean nieuwsbrief, @Query("doNotCreateDuplicateAccount") boolean doNotCreateDuplicateAccount, @Query("hoeSiteGevonden") int hoeSiteGevonden);

    /**
     * Differs from the AccountStatus path only in letter case; URL paths are case-sensitive, so
     * these are two distinct requests.
     */
    @GET("/android/accountstatus")
    Call<AccountStatusModel> GetAccountStatus();

    /**
     * Checks username availability
     *
     * @param username The username
     * @return The account status model
     */
    @POST("android/IsGebruikersnaamBeschikbaar")
    Call<AccountStatusModel> IsGebruikersnaamBeschikbaar(@Query("username") String username);

    @POST("/android/EnableFreePlus")
    Call<AccountStatusModel> EnableFreePlus();

    /**
     * The Gson converter writes the list as a JSON array body.
     */
    @POST("/android/UpdateUserProfile")
    Call<GenericModel> UpdateUserProfile(@Body List<UserProfileUpdate> model);

    @GET("/android/AccountStatus")
    Call<AccountStatusModel> AccountStatus();

    @GET("/android/IsValidTwitterConnection")
    Call<GenericModel> IsValidTwitterConnection();

    @GET("/android/IsValidFacebookConnection")
    Call<FacebookConnectionModel> IsValidFacebookConnection();

    @POST("/android/ConnectGooglePlus")
    Call<LoginModel> ConnectGooglePlus(@Query("accessToken") String accessToken);

    /**
     * No string converter handles userSource, so its toString becomes the query value; Aanmelden
     * instead receives an int from AccountServiceApi.
     */
    @POST("/android/connectfacebook")
    Call<LoginModel> ConnectFacebook(@Query("accessToken") String accessToken, @Query("userSource")SignUpViewModel.UserSource userSource);
}
