/*
 * Base class for the bib-claim wizard steps. It takes the host activity as a BibClaimListener when
 * attached. It also holds the toolbar and step title that the BaseFragment overrides below return.
 * Subclasses set both in onCreateView and implement tryGoToNextScreen.
 */
package com.dornevik.eventapp.bibclaim.base;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;

import com.dornevik.eventapp.bibclaim.BibClaimListener;
import com.dornevik.eventapp.fragments.BaseFragment;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;

public abstract class BibClaimBaseFragment extends BaseFragment {

    protected BibClaimListener mRaceOnboardingListener;
    private String mTitle;
    private Toolbar mToolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = getActivity();
        // mRaceOnboardingListener stays null when the activity does not implement
        // BibClaimListener, and setStep then cannot run.
        if(activity != null && activity instanceof BibClaimListener) {
            mRaceOnboardingListener = (BibClaimListener) activity;
        }
    }

    public abstract void tryGoToNextScreen();

    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    public void setStep(int step) {
        // Puts the step into x and the step total into y: 3 when social shares are enabled, else
        // 2. For example, setStep(3) with shares on gives x=3, y=3.
        mTitle = StringFormatter.fromResource(getContext(), R.string.race_onboarding_title_step_template)
                .with("x", step)
                .with("y", mRaceOnboardingListener.getSocialSharesEnabled() ? "3" : "2")
                .format();
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        return mTitle;
    }

    @Override
    public int getActionBarConfig() {
        return 0;
    }
}
