/*
 * Links a Facebook login to the user's account on the server. On registration it picks a user
 * source from the application variant, sends the Facebook token to the account service, and on an
 * accepted reply stores the returned identity in the application's preferences. A second path only
 * pushes a publish token as a profile update. Both report back to the caller through the callback
 * they were given.
 */
package nl.jalnedex.core;

import android.util.Log;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.core.viewmodels.SignUpViewModel;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.LoginModel;
import nl.sybelix.common.api.models.UserProfileUpdate;

/**
 * Centrale klasse voor het opslaan en alle logica rondom accounts
 */
public class AccountManager {
    private static final String TAG = "AccountManager";


    /**
     * The analytics event is sent before the network call, so it is recorded even when the connect
     * fails.
     */
    public static void syncFacebookAccesTokenOnRegister(BaseApplication app, String accesToken, final ApiCallback<LoginModel> onSyncSuccess) {
        AnalyticsWrapper.sendProfileEvent(app.getString(R.string.analytics_account_facebook_connect));

        // The variant decides the source: SPORTHIVE to Sporthive, EVENT_APP to Event, FUNDRUNNER
        // to Fundrunner. JALNEDEX and any other value both end up as Android.
        SignUpViewModel.UserSource source;
        if(app.getApplicationVariant() == BaseApplication.APP_VARIANT_SPORTHIVE) {
            source = SignUpViewModel.UserSource.Sporthive;
        } else if(app.getApplicationVariant() == BaseApplication.APP_VARIANT_EVENT_APP) {
            source = SignUpViewModel.UserSource.Event;
        } else if(app.getApplicationVariant() == BaseApplication.APP_VARIANT_FUNDRUNNER) {
            source = SignUpViewModel.UserSource.Fundrunner;
        } else if(app.getApplicationVariant() == BaseApplication.APP_VARIANT_JALNEDEX) {
            source = SignUpViewModel.UserSource.Android;
        }else {
            source = SignUpViewModel.UserSource.Android;
        }

        AccountServiceApi.ConnectFacebook(accesToken, source, new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel loginModel) {
                // A reply can succeed at the transport level but still be rejected. IsOk false is
                // passed on as onFailure with a null error, so callers must allow for a null
                // Throwable.
                if(loginModel.IsOk) {
                    // Zet gegevens op lokale storage
                    app.setUserGuid(loginModel.UserGuid);
                    // Guid, display name and login name are stored before the caller is told, so
                    // code run from onSuccess already sees isLoggedIn as true.
                    app.setUserNaam(loginModel.Naam);
                    app.setUserName(loginModel.UserName);

                    onSyncSuccess.onSuccess(loginModel);
                } else {
                    onSyncSuccess.onFailure(null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.i(TAG, "Error: " + error.getMessage());
                onSyncSuccess.onFailure(error);
            }
        });

    }

    /**
     * Sends one profile update, the FacebookAccessToken field set to the token string, and passes
     * the server result or error to the caller unchanged.
     */
    public static void syncPublishAccessTokenWithServer(AccessToken token, final ApiCallback<GenericModel> onSyncSuccess) {
        List<UserProfileUpdate> updates = new ArrayList<>();
        updates.add(new UserProfileUpdate(UserProfileUpdate.UserProfileField.FacebookAccessToken, token.getToken()));

        AccountServiceApi.UpdateUserProfile(updates, new ApiCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel genericModel) {
                onSyncSuccess.onSuccess(genericModel);
            }

            @Override
            public void onFailure(Throwable error) {
                onSyncSuccess.onFailure(error);
            }
        });
    }
}
