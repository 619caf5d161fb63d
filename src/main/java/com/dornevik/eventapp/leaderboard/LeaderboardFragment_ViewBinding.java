/*
 * Connects LeaderboardFragment's view fields to its layout. The constructor looks up each view in
 * source by id and assigns it to the matching field; ButterKnife's Utils throws when a required
 * view is missing or has the wrong type. unbind sets every field back to null and drops the
 * target, so the fragment keeps no view references. Both must run on the UI thread.
 */
package com.dornevik.eventapp.leaderboard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import nl.jalnedex.projectx.events.R;

/**
 * The type parameter lets subclasses of the fragment reuse the same bindings.
 */
public class LeaderboardFragment_ViewBinding<T extends LeaderboardFragment> implements Unbinder {
    protected T target;

    @UiThread
    public LeaderboardFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, R.id.leaderboard_list_view, "field 'mListView'", ListView.class);
        target.mHeader = Utils.findRequiredViewAsType(source, R.id.leaderboard_pnl_header, "field 'mHeader'", LinearLayout.class);
        target.mLoginButton = Utils.findRequiredViewAsType(source, R.id.button_login, "field 'mLoginButton'", Button.class);
        target.mTextRaceDistance = Utils.findRequiredViewAsType(source, R.id.leaderboard_fragment_race_distance_textview, "field 'mTextRaceDistance'", TextView.class);
        target.mTextRaceName = Utils.findRequiredViewAsType(source, R.id.leaderboard_fragment_race_name_textview, "field 'mTextRaceName'", TextView.class);
        target.mProgressRaceIndicator = Utils.findRequiredViewAsType(source, R.id.leaderboard_progress_race_indicator, "field 'mProgressRaceIndicator'", ProgressBar.class);
        target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.leaderboard_progress_layout, "field 'mErrorLayout'", LinearLayout.class);
        target.mRacesSpinner = Utils.findRequiredViewAsType(source, R.id.leaderboard_races_spinner, "field 'mRacesSpinner'", Spinner.class);
        target.mErrorText = Utils.findRequiredViewAsType(source, R.id.leaderboard_loading_or_error_text, "field 'mErrorText'", TextView.class);
        // The disclaimer is only shown or hidden, so it is kept as a plain View with no type
        // check.
        target.mDisclaimer = Utils.findRequiredView(source, R.id.leaderboard_disclaimer, "field 'mDisclaimer'");
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call throws instead of silently
        // doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.mListView = null;
        target.mHeader = null;
        target.mLoginButton = null;
        target.mTextRaceDistance = null;
        target.mTextRaceName = null;
        target.mProgressRaceIndicator = null;
        target.mErrorLayout = null;
        target.mRacesSpinner = null;
        target.mErrorText = null;
        target.mDisclaimer = null;

        // Clearing the target is what makes a later unbind fail fast.
        this.target = null;
    }
}
