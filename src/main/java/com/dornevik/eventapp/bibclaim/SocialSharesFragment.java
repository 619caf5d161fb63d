/*
 * Runs the social-sharing step of the bib-claim wizard, with one switch for Facebook and one for
 * Twitter. Each switch starts from the flag BibClaimManager has saved, and the server's follow
 * status can then turn it on. Change listeners are attached only after that request answers,
 * whether it succeeds or fails, so the setChecked calls made before then open no dialog. After
 * that, switching on opens a BrowserDialog at a connect URL, and the dialog's result decides the
 * stored flag. The Done button finishes the wizard and records a comingFromWizard preference.
 */
package com.dornevik.eventapp.bibclaim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.FollowStatusResponse;
import com.dornevik.eventapp.bibclaim.base.BibClaimBaseFragment;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.fragments.BrowserDialog;

import retrofit2.Call;

public class SocialSharesFragment extends BibClaimBaseFragment {

    private SwitchCompat mFacebookSwitch;
    private SwitchCompat mTwitterSwitch;
    /**
     * The pending follow-status request, kept so onDestroyView can cancel it if the view goes away
     * first.
     */
    private Call<FollowStatusResponse> getFollowStatusCall;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.race_onboarding_social_shares_fragment, null);

        LinearLayout facebookContainer = (LinearLayout) v.findViewById(R.id.race_onboarding_share_facebook_container);
        LinearLayout twitterContainer = (LinearLayout) v.findViewById(R.id.race_onboarding_share_twitter_container);

        mFacebookSwitch = (SwitchCompat) v.findViewById(R.id.race_onboarding_share_facebook_switch);
        mTwitterSwitch = (SwitchCompat) v.findViewById(R.id.race_onboarding_share_twitter_switch);

        // make sure we toggle when user taps the text, not only the switch
        facebookContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the switch's change listener once setSwitchListeners has run,
                // so tapping the row can also start the connect flow. Before then it only flips
                // the switch.
                mFacebookSwitch.setChecked(!mFacebookSwitch.isChecked());
            }
        });
        twitterContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTwitterSwitch.setChecked(!mTwitterSwitch.isChecked());
            }
        });

        // The saved flags set the initial state. No change listener is attached yet, so these
        // calls open no dialog.
        mFacebookSwitch.setChecked(BibClaimManager.getFacebookEnabled(getContext()));
        mTwitterSwitch.setChecked(BibClaimManager.getTwitterEnabled(getContext()));

        // as soon as step has changed, change setStep as well
        setStep(3);
        setToolbar((Toolbar) v.findViewById(R.id.race_onboarding_toolbar));

        // The switches wait for this request's answer: either callback attaches the listeners.
        checkSocialConnections();

        Button doneButton = (Button) v.findViewById(R.id.race_onboarding_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoToNextScreen();
                AnalyticsWrapper.sendButtonPressEvent("bib_claim_social_share_click_on_next");
            }
        });

        AnalyticsWrapper.reportStartScreen("Bib claim - social shares");

        return v;
    }

    /**
     * Only turning a switch on does anything here, by opening its connect dialog. Turning it off
     * calls nothing, so the stored flag changes only through the dialog results or a successful
     * connect.
     */
    private void setSwitchListeners() {
        mFacebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    connectFacebook();
                }
            }
        });

        mTwitterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    connectTwitter();
                }
            }
        });
    }

    private void connectFacebook() {
        // The event id, user guid and device guid from EventApp are sent as query parameters.
        final String facebookConnectUrl = "https://live.eventhost.example/facebook/startfacebookconnect?" +
                "eventid=" + EventApp.getApp().getEventId() + "&" +
                "inapp=true&" +
                "userguid=" + EventApp.getApp().getUserGuid() + "&" +
                "uniquedeviceid=" + EventApp.getApp().getDeviceGuid();

        final BrowserDialog facebookLoginDialogFragment = new BrowserDialog(getActivity(), facebookConnectUrl);
        facebookLoginDialogFragment.setDialogResultListener(new BrowserDialog.DialogResultListener() {
            @Override
            public void onDialogResult(int result, String arg) {
                // On success the dialog is dismissed if still showing and true is stored. On a
                // cancel false is stored and the switch is unchecked, which fires the listener
                // with false and so opens nothing. Any other result leaves both the switch and the
                // flag unchanged.
                if (result == BrowserDialog.FACEBOOK_CONNECT_SUCCESS) {
                    if(facebookLoginDialogFragment.isShowing()) {
                        facebookLoginDialogFragment.dismiss();
                    }

                    BibClaimManager.saveFacebookEnabled(getContext(), true);
                } else if (result == BrowserDialog.WHATEVER_CANCELLED) {
                    BibClaimManager.saveFacebookEnabled(getContext(), false);
                    mFacebookSwitch.setChecked(false);
                }
            }
        });
        // If the dialog cannot be shown, the switch goes back off and the stored flag stays as it
        // was.
        try {
            facebookLoginDialogFragment.show();
        } catch ( Exception ex ) {
            mFacebookSwitch.setChecked(false);
        }
    }

    private void connectTwitter() {
        final String twitterConnectUrl = "https://live.eventhost.example/twitter/starttwitterconnect?" +
                "eventid=" + EventApp.getApp().getEventId() + "&" +
                "inapp=true&" +
                "userguid=" + EventApp.getApp().getUserGuid() + "&" +
                "uniquedeviceid=" + EventApp.getApp().getDeviceGuid();

        final BrowserDialog twitterLoginDialogFragment = new BrowserDialog(getActivity(), twitterConnectUrl);
        twitterLoginDialogFragment.setDialogResultListener(new BrowserDialog.DialogResultListener() {
            @Override
            public void onDialogResult(int result, String arg) {
                // This differs from the Facebook handler. A cancel keeps the switch and the stored
                // flag, and every other non-success result unchecks the switch and stores false.
                if (result == BrowserDialog.TWITTER_CONNECT_SUCCESS) {
                    if(twitterLoginDialogFragment.isShowing()) {
                        // The dialog reports its dismissal as result 0, which would clear both again.
                        twitterLoginDialogFragment.setOnDismissListener(null);
                        twitterLoginDialogFragment.dismiss();
                    }

                    BibClaimManager.saveTwitterEnabled(getContext(), true);
                } else if (result == BrowserDialog.WHATEVER_CANCELLED) {
                    // on cancel
                } else {
                    mTwitterSwitch.setChecked(false);
                    BibClaimManager.saveTwitterEnabled(getContext(), false);
                }
            }
        });
        try {
            twitterLoginDialogFragment.show();
        } catch ( Exception ex ) {
            mTwitterSwitch.setChecked(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel this async task
        if (getFollowStatusCall != null) {
            getFollowStatusCall.cancel();
        }
    }

    @Override
    public void tryGoToNextScreen() {
        // Finishes the wizard first, then writes true under comingFromWizard in a preferences file
        // of the same name. apply saves it asynchronously.
        mRaceOnboardingListener.finishWizard();

        SharedPreferences settings = getActivity().getSharedPreferences("comingFromWizard", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("comingFromWizard", true);
        editor.apply();
    }

    private void checkSocialConnections() {
        getFollowStatusCall = EventLiveServiceApi.getFollowStatus(EventApp.getApp().getEventId(), mRaceOnboardingListener.getExternalId(), new ApiCallback<FollowStatusResponse>() {
            @Override
            public void onSuccess(FollowStatusResponse followStatusResponse) {
                // Only true values are applied, so a false from the server keeps the state set
                // from the saved flags. Listeners are attached after this, so these changes open
                // no dialog.
                if(followStatusResponse.FacebookEnabled) {
                    mFacebookSwitch.setChecked(true);
                }
                if(followStatusResponse.TwitterEnabled) {
                    mTwitterSwitch.setChecked(true);
                }

                setSwitchListeners();
            }

            @Override
            public void onFailure(Throwable t) {
                // Both switches are forced off whatever the saved flags say, but the saved flags
                // themselves are not rewritten.
                mFacebookSwitch.setChecked(false);
                mTwitterSwitch.setChecked(false);
                setSwitchListeners();
            }
        });
    }
}
