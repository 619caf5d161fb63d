package com.dornevik.eventapp.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.onboarding.fragments.StartOnboardingFragment;
import com.dornevik.eventapp.onboarding.fragments.WelcomeFragment;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.interfaces.LoginListener;

/**
 * The account screen: log in or sign up (StartOnboardingFragment), then, for a new account, the
 * welcome step (WelcomeFragment). It closes once the user is done; the screens that asked for the
 * login carry on through their flags on the application. After a logout it is the only screen
 * left, so it then opens MainActivity on the way out.
 */
public class OnboardingActivity extends BaseActivity implements LoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.onboarding_toolbar));

        if (savedInstanceState == null) {
            replaceFragment(R.id.onboarding_container, StartOnboardingFragment.newInstance(false), false);
        }
    }

    @Override
    public void onLoginSuccess(boolean showWelcomeFragment) {
        storeAccountStatus();
        if (showWelcomeFragment) {
            replaceFragment(R.id.onboarding_container, WelcomeFragment.newInstance(true), false);
        } else {
            close();
        }
    }

    @Override
    public void onLoginFailed(int reason) {
        // The form stays open with the reason shown.
    }

    @Override
    public void onSetupFinished() {
        close();
    }

    private void close() {
        setResult(RESULT_OK);
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    /**
     * Keeps the account's plus status, body data and heart-rate zones in the settings.
     */
    private void storeAccountStatus() {
        AccountServiceApi.GetAccountStatus(new ApiCallback<AccountStatusModel>() {
            @Override
            public void onSuccess(AccountStatusModel model) {
                BaseAppSettings settings = EventApp.getApp().getSettings();
                settings.setHasPlusAccountSetting(model.HasPlus);
                settings.setGewichtInKg(model.GewichtInKg);
                settings.setLichaamsvetPercentage(model.LichaamsvetPercentage);
                settings.setIsMan(model.IsMan);
                settings.setLeeftijd(model.Leeftijd);
                settings.setLengteInCm(model.LengteInCm);
                settings.setDefaultTheme(model.DefaultTheme);
                settings.setHartslagzone1Lower(model.Hartslagzone1Lower);
                settings.setHartslagzone2Lower(model.Hartslagzone2Lower);
                settings.setHartslagzone3Lower(model.Hartslagzone3Lower);
                settings.setHartslagzone4Lower(model.Hartslagzone4Lower);
                settings.setHartslagzone5Lower(model.Hartslagzone5Lower);
                settings.setMaxHartslag(model.MaxHartslag);
                settings.setPasFotoUrl(model.PasfotoUrl);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }
}
