/*
 * Wizard page where the user switches live GPS tracking on or off. Each switch change stores the
 * choice. It then either asks the host activity to request location permission, when tracking is
 * turned on without it, or sends the choice to the server together with the saved bib and birth
 * date. The activity passes permission results back through permissionsCallback, which sets the
 * switch. The next button goes on to the social-shares page or ends the wizard, depending on the
 * host's sharing flag.
 */
package com.dornevik.eventapp.bibclaim;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.BibConnectModel;
import com.dornevik.eventapp.bibclaim.base.BibClaimBaseFragment;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.EmptyCallback;

import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Call;

public class BibClaimGpsFragment extends BibClaimBaseFragment {

    private Switch mGpsPermissionsSwitch;
    private TextView  mErrorText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.race_onboarding_gps_fragment, null);

        final Button nextButton = (Button) v.findViewById(R.id.race_onboarding_bib_next_button);
        nextButton.setOnClickListener(view -> tryGoToNextScreen());
        nextButton.setEnabled(true);
        // The label follows the same check as tryGoToNextScreen: "next" when a sharing page
        // follows, "done" when the wizard ends here.
        nextButton.setText(mRaceOnboardingListener.getSocialSharesEnabled() ? getString(R.string.training_plan_button_next) : getString(R.string.done));

        mGpsPermissionsSwitch = (Switch)v.findViewById(R.id.race_onboarding_gps_switch);
        boolean haveInitialPermissions = LiveTrackingSettings.getGpsTrackingPermission(getContext());
        mErrorText = (TextView)v.findViewById(R.id.race_onboarding_error_textview);
        mErrorText.setVisibility(View.VISIBLE);
        // The warning text starts from the stored tracking setting, before the switch is set.
        mErrorText.setText(getString(haveInitialPermissions ? R.string.race_onboarding_gps_warning : R.string.race_onboarding_gps_tracking_is_off));
        mGpsPermissionsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(getString(isChecked ? R.string.race_onboarding_gps_warning : R.string.race_onboarding_gps_tracking_is_off));
            LiveTrackingSettings.setGpsTrackingPermission(getContext(), isChecked);
            PermissionsManager.resetAskingForPermissions();
            boolean hasGpsPermission = PermissionsManager.hasGPSPermissions(getContext());
            // Turning on without permission only requests it and sends nothing. With permission,
            // turning on or off sends connectBib with isChecked as the tracking choice. Turning
            // off without permission stops after saving the setting.
            if (isChecked && !hasGpsPermission) {
                requestGPSPermissions();
            } else if (hasGpsPermission) {
                String bib =  BibClaimManager.getBibTag(getContext(), EventApp.getApp().getEventId());
                // The birth date is sent as year-month-day in ISO form, e.g. 1990-05-17.
                String birthDate = BibClaimManager.getBirthDate(getContext(), EventApp.getApp().getEventId()).toString(ISODateTimeFormat.yearMonthDay());
                Call<BibConnectModel> call = EventRetrofitApiClient.getTrackMeService().connectBib(EventApp.getApp().getEventId(), bib, birthDate, isChecked);
                // The server's reply is not used.
                call.enqueue(new EmptyCallback<>());
            }
        });

        // This runs after the listener is attached, and the listener only fires when the state
        // changes. A stored "on" therefore runs it once on creation, which may request permission
        // or send connectBib. A stored "off" leaves it unrun.
        mGpsPermissionsSwitch.setChecked(haveInitialPermissions);

        setStep(2);
        setToolbar((Toolbar) v.findViewById(R.id.race_onboarding_toolbar));

        AnalyticsWrapper.reportStartScreen("Bib claim - gps permission");
        return v;
    }

    private void requestGPSPermissions() {
        PermissionsManager.requestGPSPermissions(getActivity());
    }

    public void permissionsCallback(boolean havePermissions) {
        // setChecked only fires the switch listener when the state changes. After the user turns
        // tracking on and permission is denied, false switches it off and stores false. A grant
        // leaves the switch on without running the listener again.
        mGpsPermissionsSwitch.setChecked(havePermissions);
    }

    @Override
    public void tryGoToNextScreen() {
        AnalyticsWrapper.sendButtonPressEvent("bib_claim_gps_permission_click_on_next");
        // The same host flag that set the button label decides here between the sharing page and
        // ending the wizard.
        if (mRaceOnboardingListener.getSocialSharesEnabled()) {
            mFragmentListener.replaceFragment(R.id.race_onboarding_container,
                    new SocialSharesFragment(),
                    R.anim.fragment_slide_in_from_right,
                    R.anim.fragment_slide_out_left,
                    R.anim.fragment_slide_in_from_left,
                    R.anim.fragment_slide_out_right, true);
        } else {
            mRaceOnboardingListener.finishWizard();
        }
    }
}
