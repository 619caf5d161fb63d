/*
 * Gives callers one static method per AccountService endpoint. Each method builds the call from
 * RetrofitApiClient's current proxy, enqueues it with the supplied callback and returns it at
 * once. The request runs asynchronously and its result reaches the callback. The returned Call
 * lets the caller cancel it, but since it is already enqueued it cannot be executed or enqueued
 * again. RetrofitApiClient.init must have run first, and arguments are passed through unchanged
 * except for Aanmelden's user source.
 */
package nl.jalnedex.core.api.service;

import java.util.Date;
import java.util.List;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.api.RetrofitApiClient;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.api.models.FacebookConnectionModel;
import nl.sybelix.common.api.models.GearModel;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.InschrijvingenModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

import retrofit2.Call;

public class AccountServiceApi {

    /**
     * Retrofit's enqueue rejects a null callback, so every method here needs a real one.
     */
    public static Call Login(String username, String password, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = RetrofitApiClient.getAccountService().Login(username, password);
        call.enqueue(callback);

        return call;
    }

    /**
     * userSource is reduced to getValue() for the hoeSiteGevonden parameter, so a null userSource
     * throws before any request is built.
     */
    public static Call Aanmelden(String email, String password, String name, boolean nieuwsbrief, boolean doNotCreateDuplicateAccount, SignUpViewModel.UserSource userSource, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = RetrofitApiClient.getAccountService().Aanmelden(email, password, name, nieuwsbrief, doNotCreateDuplicateAccount, userSource.getValue());
        call.enqueue(callback);

        return call;
    }

    /**
     * Unlike Aanmelden, the enum itself is passed on and reaches the query through its toString.
     */
    public static Call ConnectFacebook(String accessToken, SignUpViewModel.UserSource userSource, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = RetrofitApiClient.getAccountService().ConnectFacebook(accessToken, userSource);
        call.enqueue(callback);

        return call;
    }

    public static Call ConnectGooglePlus(String accessToken, ApiCallback<LoginModel> callback) {
        Call<LoginModel> call = RetrofitApiClient.getAccountService().ConnectGooglePlus(accessToken);
        call.enqueue(callback);

        return call;
    }

    public static Call IsValidFacebookConnection(ApiCallback<FacebookConnectionModel> callback) {
        Call<FacebookConnectionModel> call = RetrofitApiClient.getAccountService().IsValidFacebookConnection();
        call.enqueue(callback);

        return call;
    }

    public static Call IsValidTwitterConnection(ApiCallback<GenericModel> callback) {

        Call<GenericModel> call = RetrofitApiClient.getAccountService().IsValidTwitterConnection();
        call.enqueue(callback);

        return call;
    }

    /**
     * AccountStatus and GetAccountStatus below request paths that differ only in letter case.
     */
    public static Call AccountStatus(ApiCallback<AccountStatusModel> callback) {

        Call<AccountStatusModel> call = RetrofitApiClient.getAccountService().AccountStatus();
        call.enqueue(callback);

        return call;
    }

    /**
     * The list is sent as a JSON array body; an empty list is still sent, as [].
     */
    public static Call UpdateUserProfile(List<UserProfileUpdate> model, ApiCallback<GenericModel> callback) {

        Call<GenericModel> call = RetrofitApiClient.getAccountService().UpdateUserProfile(model);
        call.enqueue(callback);

        return call;
    }

    public static Call EnableFreePlus(ApiCallback<AccountStatusModel> callback) {

        Call<AccountStatusModel> call = RetrofitApiClient.getAccountService().EnableFreePlus();
        call.enqueue(callback);

        return call;
    }

    /**
     * The name travels in the query of a POST with an empty body, on the one account path resolved
     * relative to the base URL.
     */
    public static Call IsGebruikersnaamBeschikbaar(String username, ApiCallback<AccountStatusModel> callback) {

        Call<AccountStatusModel> call = RetrofitApiClient.getAccountService().IsGebruikersnaamBeschikbaar(username);
        call.enqueue(callback);

        return call;
    }

    /**
     * GetProfiel and GetProfielv2 share a path; the second fixes v=2 in the query.
     */
    public static Call GetProfiel(ApiCallback<StatistiekenVoorGebruikerModel> callback) {

        Call<StatistiekenVoorGebruikerModel> call = RetrofitApiClient.getAccountService().GetProfiel();
        call.enqueue(callback);

        return call;
    }

    public static Call GetProfielv2(ApiCallback<StatistiekenVoorGebruikerModel> callback) {

        Call<StatistiekenVoorGebruikerModel> call = RetrofitApiClient.getAccountService().GetProfielv2();
        call.enqueue(callback);

        return call;
    }

    public static Call GetAccountStatus(ApiCallback<AccountStatusModel> callback) {

        Call<AccountStatusModel> call = RetrofitApiClient.getAccountService().GetAccountStatus();
        call.enqueue(callback);

        return call;
    }

    public static Call GetGeplandeTijden(ApiCallback<StatistiekenVoorGebruikerModel> callback) {

        Call<StatistiekenVoorGebruikerModel> call = RetrofitApiClient.getAccountService().GetGeplandeTijden();
        call.enqueue(callback);

        return call;
    }

    /**
     * Trainings and routes both come back as InschrijvingenModel, each from its own path.
     */
    public static Call GetMijnTrainingen(ApiCallback<InschrijvingenModel> callback) {
        Call<InschrijvingenModel> call = RetrofitApiClient.getAccountService().GetMijnTrainingen();
        call.enqueue(callback);

        return call;
    }

    public static Call GetMijnRoutes(ApiCallback<InschrijvingenModel> callback) {
        Call<InschrijvingenModel> call = RetrofitApiClient.getAccountService().GetMijnRoutes();
        call.enqueue(callback);

        return call;
    }

    /**
     * Any id left null is dropped from the query; for example, with only inschrijvingsId set to 5,
     * just id=5 is sent.
     */
    public static Call GetInschrijving(Integer inschrijvingsId, Integer trainingId, Integer parcoursId, Integer tijdId, ApiCallback<Inschrijving> callback) {
        Call<Inschrijving> call = RetrofitApiClient.getAccountService().GetInschrijving(inschrijvingsId, trainingId, parcoursId, tijdId);
        call.enqueue(callback);

        return call;
    }

    public static Call GetTijdenVrienden(ApiCallback<StatistiekenVoorGebruikerModel> callback) {

        Call<StatistiekenVoorGebruikerModel> call = RetrofitApiClient.getAccountService().GetTijdenVrienden();
        call.enqueue(callback);
        return call;
    }

    /**
     * Null distance or date bounds are dropped from the query, and set dates are written by the
     * shared Gson's Date serializer.
     */
    public static Call ZoekMijnTijden(Integer afstandMin, Integer afstandMax, Date datumMin, Date datumMax, ApiCallback<StatistiekenVoorGebruikerModel> callback) {

        Call<StatistiekenVoorGebruikerModel> call = RetrofitApiClient.getAccountService().ZoekMijnTijden(afstandMin, afstandMax, datumMin, datumMax);
        call.enqueue(callback);
        return call;
    }

    public static Call GetMyGear(ApiCallback<GearModel> callback) {

        Call<GearModel> call = RetrofitApiClient.getAccountService().GetMyGear();
        call.enqueue(callback);
        return call;
    }

    /**
     * from and till are sent exactly as given, so the caller decides their format.
     */
    public static Call getStatsForUser(String from, String till, ApiCallback<StatistiekenVoorGebruikerModel> callback) {

        Call<StatistiekenVoorGebruikerModel> call = RetrofitApiClient.getAccountService().getStatsForUser(from, till);
        call.enqueue(callback);
        return call;
    }
}
