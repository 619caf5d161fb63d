/*
 * Runs the bib-claim wizard: on creation it asks the server whether bibs can be connected for the
 * current event, then shows either one wizard page, picked by the "page" intent extra, or a
 * full-screen error. A request still pending when the activity stops is cancelled there and sent
 * again on the next start. It implements BibClaimListener, so its pages can store the claimed
 * external id, ask whether social sharing is on and close the wizard. Location permission results
 * are handed to the GPS page when that page is showing.
 */
package com.dornevik.eventapp.bibclaim;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.CanConnectBibModel;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.livetracking.helpers.LiveTrackingSearchHelper;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit2.Call;

public class BibClaimActivity extends BaseActivity implements BibClaimListener {

    /**
     * The pending canConnectBib request. It is null once the request has succeeded, failed or been
     * cancelled, and onStop uses that to decide whether to cancel and retry.
     */
    private Call canConnectBibCall;
    /** Set when onStop cancels a pending request, so onStart sends it again. */
    private boolean mRequestAgainOnStart;
    private ProgressBar mProgressBar;

    private String mExternalId ;
    /**
     * Last server answer, read by getSocialSharesEnabled. It stays null until the request
     * succeeds.
     */
    private CanConnectBibModel mCanConnectBibModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.race_onboarding_activity);

        mProgressBar = (ProgressBar)findViewById(R.id.race_onboarding_activity_progress);

        ImageView background = (ImageView) findViewById(R.id.race_onboarding_bg_image);
        // The background shows the event's top photo, scaled to fill the view and cropped.
        PicassoWrapper.with(this).load(ConfigManager.getInstance().getEventConfigurationModel().Configuration.TopPhotoUrl).fit().centerCrop().into(background);

        setupFragments();
    }

    /**
     * Opens the wizard at a given page: 0 bib number, 1 GPS, 2 social shares, any other value the
     * bib number page. Because this sets EXTRA_PAGE, finishWizard later just closes the activity
     * instead of opening MainActivity.
     */
    public static void startActivity(Context caller, int page) {
        Intent intent = new Intent(caller, BibClaimActivity.class);
        intent.putExtra(BibClaimConstants.EXTRA_PAGE, page);
        caller.startActivity(intent);
    }

    private void setupFragments() {
        // The progress bar stays visible until the response arrives. The error path hides it
        // through showFullScreenError.
        showLoading(true);
        canConnectBibCall = EventRetrofitApiClient.getTrackMeService().canConnectBib(EventApp.getApp().getEventId());
        canConnectBibCall.enqueue(new ApiCallback<CanConnectBibModel>() {
            @Override
            public void onSuccess(CanConnectBibModel model) {
                mCanConnectBibModel = model;

                // A null body or IsOk false is handled like a failure: the error view is inflated
                // into the wizard container and no page is added.
                if (mCanConnectBibModel == null || !mCanConnectBibModel.IsOk) {
                    showFullScreenError(getString(R.string.race_onboarding_no_data_available_yet));
                } else {
                    showLoading(false);

                    addRaceOnboardingFragments(model);
                }

                // Cleared so that a later onStop finds nothing pending and does not trigger a
                // resend.
                canConnectBibCall = null;
            }

            @Override
            public void onFailure(Throwable t) {
                showLoading(false);
                showFullScreenError(getString(R.string.race_onboarding_no_data_available_yet));
                canConnectBibCall = null;
            }
        });
    }

    /**
     * Inflates the error layout into the wizard container, sets its text, makes its button close
     * the activity and hides the progress bar by id.
     */
    private void showFullScreenError(String errorText) {
        ViewGroup v = (ViewGroup) findViewById(R.id.race_onboarding_container);
        LayoutInflater.from(this).inflate(R.layout.fragment_bib_claim_not_available, v, true);
        ((TextView)findViewById(R.id.text_view)).setText(errorText);
        findViewById(R.id.button).setOnClickListener(view -> finish());
        findViewById(R.id.race_onboarding_activity_progress).setVisibility(View.GONE);
    }

    private void addRaceOnboardingFragments(CanConnectBibModel model) {
        Fragment fragment;
        Intent i = getIntent();
        // Falls back to page 0 when there is no intent or no page extra.
        int page = 0;
        if (i != null) {
            page = i.getIntExtra(BibClaimConstants.EXTRA_PAGE, 0);
        }

        switch (page){
            case 0:
                // Only the bib number page gets the server's bib availability flag.
                fragment = BibNumberFragment.newInstance(model.AreBibsAvailable);
                break;

            case 1:
                fragment = new BibClaimGpsFragment();
                break;

            case 2:
                fragment = new SocialSharesFragment();
                break;

            default:
                fragment = BibNumberFragment.newInstance(model.AreBibsAvailable);
                break;
        }

        replaceFragment(R.id.race_onboarding_container, fragment, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the request is resent, so a further stop and start only
        // retries if that new request is still pending.
        if (mRequestAgainOnStart) {
            mRequestAgainOnStart = false;
            setupFragments();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a request that is still in flight is cancelled and marked for resending. A finished
        // request has already set the field to null.
        if (canConnectBibCall != null) {
            canConnectBibCall.cancel();
            canConnectBibCall = null;
            mRequestAgainOnStart = true;
        }
    }

    private void showLoading(boolean showLoading) {
        mProgressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code used for the GPS permission request
        if (requestCode == PermissionsManager.PERMISSIONS_REQUEST_CODE) {
            Log.d("Permissions", "Returned to activity");
            // The GPS page gets true only when both fine and coarse location are granted. For
            // example, fine granted but coarse denied gives false, and so does a result that lists
            // only one of them.
            boolean hasFinePermissions = false;
            boolean hasCoarsePermissions = false;
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    hasFinePermissions = true;
                }

                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    hasCoarsePermissions = true;
                }
            }
            // Only the GPS page, when it is the current fragment in the container, receives the
            // result. Any other page leaves it unused.
            BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.race_onboarding_container);
            if (fragment instanceof BibClaimGpsFragment) {
                ((BibClaimGpsFragment) fragment).permissionsCallback(hasFinePermissions && hasCoarsePermissions);
            }
        }
    }

    @Override
    public void setExternalId(Registration registration) {
        // Stores the registration for live tracking and starts a participant search for "id:"
        // followed by the external id, e.g. "id:123" for external id "123".
        this.mExternalId = registration.ExternalId;
        LiveTrackingSettings.saveParticipantExternalId(this, registration);
        LiveTrackingSearchHelper.findParticipants("id:" + mExternalId, true);
    }

    @Override
    public String getExternalId() {
        return mExternalId;
    }

    @Override
    public boolean getSocialSharesEnabled() {
        // Sharing counts as enabled only once the model has loaded and both Facebook and Twitter
        // sharing are on. Either one alone gives false.
        return (mCanConnectBibModel != null && mCanConnectBibModel.FacebookShareEnabled && mCanConnectBibModel.TwitterShareEnabled);
    }

    @Override
    public void finishWizard() {
        // There are three exits. Opened from training plans, it marks the bib as claimed for them.
        // Opened without a page extra, it brings MainActivity forward with the completion flag and
        // external id. Opened at a specific page, it only closes.
        Intent i = getIntent();
        if (i != null && i.hasExtra(BibClaimConstants.EXTRA_FROM_TRAININGPLANS)) {
            EventApp.getApp().setBibClaimedForTrainingPlans(true);
        } else if (i == null || !i.hasExtra(BibClaimConstants.EXTRA_PAGE)){
            i = new Intent(this, MainActivity.class);
            i.putExtra(BibClaimConstants.WIZARD_COMPLETED, true);
            i.putExtra(BibClaimConstants.WIZARD_EXTERNALID, mExternalId);
            // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
            // stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
        finish();
    }
}
