/*
 * Screen for saving a finished activity. It binds a star rating, Facebook and Twitter share
 * toggles and a save button to its own ActivitySaveViewModel, and shows each network's login,
 * retry, progress or toggle view according to SocialConnectViewModel's state. The comments button
 * opens ActivitySaveDialogFragment on the same view model, seeded with the stored comment. The
 * edit-time menu item swaps in ActivitySaveTimeEditFragment, also given this view model, so edits
 * made there change the data this screen saves. The view model is built in onCreate, so it
 * outlives re-creations of the view.
 */
package com.dornevik.eventapp.fragments.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RatingBar;

import com.solvorio.BindingMode;
import com.solvorio.ui.CompoundButtonCheckedProperty;
import com.solvorio.ui.UiBinder;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.fragments.BaseFragment;

import nl.jalnedex.solvorio.commands.CommandBinder;
import nl.jalnedex.solvorio.commands.CommandListener;
import nl.jalnedex.solvorio.converters.IntToVisibilityConverter;
import nl.jalnedex.solvorio.ui.RatingBarProperty;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.core.viewmodels.SocialConnectViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;

public class ActivitySaveFragment extends BaseFragment {

    private ActivitySaveViewModel mViewModel;
    private ActivitySaveDialogFragment mCommentsDialog;
    private SocialConnectViewModel mSocialViewModel;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Menu items reach onOptionsItemSelected only when this is set.
        setHasOptionsMenu(true);

        // One view model per fragment instance, attached to the activity before create is called;
        // getSaveViewModel returns this same instance.
        mViewModel = new ActivitySaveViewModel();
        mViewModel.attach(getActivity());
        mViewModel.create();

        mSocialViewModel = SocialConnectViewModel.getInstance(getActivity());
        mSocialViewModel.attach(getActivity());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_save_activity_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_activity_save));

        RatingBar rbEMI = (RatingBar)v.findViewById(R.id.ratingEMI);
        // Two-way: moving the bar writes "Stars" and model changes move the bar.
        UiBinder.bind(new RatingBarProperty(rbEMI), mViewModel.mDataViewModel, "Stars", BindingMode.TWO_WAY );

        CompoundButton cbFacebook=(CompoundButton) v.findViewById(R.id.activity_save_toggle_share_facebook);
        UiBinder.bind(new CompoundButtonCheckedProperty(cbFacebook), mViewModel.mDataViewModel, "FacebookToggle", BindingMode.TWO_WAY);

        CompoundButton cbTwitter=(CompoundButton) v.findViewById(R.id.activity_save_toggle_share_twitter);
        UiBinder.bind(new CompoundButtonCheckedProperty(cbTwitter), mViewModel.mDataViewModel, "TwitterToggle", BindingMode.TWO_WAY);

        // each view is visible for one social state: 0 login, 1 retry, 2 checking, 3 share toggle
        UiBinder.bind(v.findViewById(R.id.facebook_button_login), R.id.facebook_button_login, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(0));
        UiBinder.bind(v.findViewById(R.id.facebook_button_retry), R.id.facebook_button_retry, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(1));
        UiBinder.bind(v.findViewById(R.id.facebook_progress_indicator), R.id.facebook_progress_indicator, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(2));
        // In state 3 the Facebook toggle bound above to FacebookToggle becomes the only visible
        // Facebook view.
        UiBinder.bind(v.findViewById(R.id.activity_save_toggle_share_facebook), R.id.activity_save_toggle_share_facebook, "Visibility", mSocialViewModel, "facebookState", new IntToVisibilityConverter(3));
        // Twitter uses the same state-to-view scheme, driven by twitterState.
        UiBinder.bind(v.findViewById(R.id.twitter_button_login), R.id.twitter_button_login, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(0));
        UiBinder.bind(v.findViewById(R.id.twitter_button_retry), R.id.twitter_button_retry, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(1));
        UiBinder.bind(v.findViewById(R.id.twitter_progress_indicator), R.id.twitter_progress_indicator, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(2));
        UiBinder.bind(v.findViewById(R.id.activity_save_toggle_share_twitter), R.id.activity_save_toggle_share_twitter, "Visibility", mSocialViewModel, "twitterState", new IntToVisibilityConverter(3));

        // The save button runs the save command of this fragment's view model.
        CommandBinder.bind(v.findViewById(R.id.btnOpslaan), mViewModel.getSaveCommand());

        // Login buttons run the check commands, and retry buttons request publish permissions.
        CommandBinder.bind(v.findViewById(R.id.facebook_button_login), mSocialViewModel.getCheckFacebookCommand());
        CommandBinder.bind(v.findViewById(R.id.facebook_button_retry), mSocialViewModel.getRequestFacebookPublishPermissionsCommand());
        CommandBinder.bind(v.findViewById(R.id.twitter_button_login), mSocialViewModel.getCheckTwitterCommand());
        CommandBinder.bind(v.findViewById(R.id.twitter_button_retry), mSocialViewModel.getRequestTwitterPublishPermissionsCommand());

        // Both checks run on each view creation, so the visibility bindings start from the current
        // status.
        mSocialViewModel.doCheckFacebook();
        mSocialViewModel.doCheckTwitter();

        v.findViewById(R.id.btnCommentaar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_screen_activity_save_edit_comment));

                // A new dialog is made per click, and the view model is handed over before show
                // because the dialog dismisses itself without one.
                mCommentsDialog = new ActivitySaveDialogFragment();
                mCommentsDialog.setViewModel(mViewModel);

                // Reseeded from run data on each open, with null turned into an empty string, so
                // edits left in the model from an earlier unsaved opening are replaced.
                String currentComment = EventApp.getApp().getRunData().userComments;
                mViewModel.mDataViewModel.setComments(currentComment != null ? currentComment : "");

                mCommentsDialog.show(getActivity().getSupportFragmentManager(), null);
             }
        });


        mViewModel.getSaveCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {

            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        // The time editor shares this view model and replaces the content of the
        // activity_save_activity_container view.
        if (item.getItemId() == R.id.action_edit_time) {
            ActivitySaveTimeEditFragment frag = new ActivitySaveTimeEditFragment();
            frag.setViewModel(mViewModel);

            mFragmentListener.replaceFragment(R.id.activity_save_activity_container, frag);
            result = true;

        } else if (item.getItemId() == android.R.id.home) {
            // up navigation is handled as a back press
            getActivity().onBackPressed();
            result = true;
        }

        return result;
    }

    @Override
    public Toolbar getToolbar() {
        // Null keeps the activity's own toolbar.
        return null;
    }

    @Override
    public String getActionBarTitle() {
        return this.getString(R.string.activity_save_well_done);
    }

    @Override
    public int getActionBarConfig() {
        // No config bits are set, so unlike BrowserFragment's value 2 no hamburger is requested.
        return 0;
    }

    public ActivitySaveViewModel getSaveViewModel() {
        return mViewModel;
    }


}
