/*
 * Shows a distance-and-time countdown made of the target distance, the target time, an expected
 * finish time and two circular bars. All display work happens in updateTarget, which the base
 * class calls on each display update. prepareTraining is empty, so the views keep their layout
 * defaults until the first update arrives. Nothing is written while the run has no Inschrijving.
 */
package com.dornevik.eventapp.fragments.workout.target;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.ui.CircularProgressBar;

public class CountdownAdvancedTargetFragment extends TargetBaseFragment {
    private static final String TAG = "AdvancedTargetFragment";

    protected TextView mActualTarget;
    protected TextView mTargetTime;
    private TextView mTargetExpectedTime;
    private CircularProgressBar mInnerBar;
    private CircularProgressBar mOuterBar;

    private View mParentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.workout_target_advanced_countdown_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_activity_target_display));

        mActualTarget = (TextView) mParentView.findViewById(R.id.workout_target_advanced_actual_target);

        mInnerBar = (CircularProgressBar) mParentView.findViewById(R.id.workout_target_advanced_inner_bar);
        mOuterBar = (CircularProgressBar) mParentView.findViewById(R.id.workout_target_advanced_outer_bar);

        mTargetTime = (TextView) mParentView.findViewById(R.id.workout_target_advanced_target_time);
        mTargetExpectedTime = (TextView) mParentView.findViewById(R.id.workout_target_advanced_expected_time);

        return mParentView;
    }

    public void prepareTraining() {
        // using the updateTarget instead.
    }

    public void updateTarget() {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The "#.##" pattern with default-locale symbols prints at most two fraction digits and
        // drops trailing zeros, e.g. 5.5 becomes "5.5" and 10.0 becomes "10".
        DecimalFormat df = new DecimalFormat("#.##", symbols);

        RunData runData = mApp.getRunData();
        Inschrijving inschrijving = runData.getInschrijving();
        if (inschrijving != null) {
            mActualTarget.setText(RunDataFormatter.getFormattedDistanceInKmOrMile(inschrijving.AfstandInMeters, true, df));
            mTargetTime.setText(RunDataFormatter.secondesToDisplay(inschrijving.StreeftijdInSecondes, false));

            // getStreefEindTijd is evaluated twice against the same runData, once for the text and
            // once for the inner bar's maximum.
            mTargetExpectedTime.setText(RunDataFormatter.secondesToDisplay(inschrijving.getStreefEindTijd(runData), false));
            // Both bars take the running time as progress and differ only in their maximum, e.g.
            // running time 1200, expected end 3000 and target 3600 give inner 1200/3000 and outer
            // 1200/3600.
            mInnerBar.setProgress(runData.getRunningTime());
            mInnerBar.setMax(inschrijving.getStreefEindTijd(runData));
            mOuterBar.setProgress(runData.getRunningTime());
            mOuterBar.setMax(inschrijving.StreeftijdInSecondes);
            // Logs the values read back from the bars rather than the values that were passed in.
            Log.i(TAG, "Inner: " + mInnerBar.getProgress() + ", " + mInnerBar.getMax() + ", Outer: " + mOuterBar.getProgress() + ", " + mOuterBar.getMax());
        }
    }

    @Override
    public void updatePossibleTrainingPlanWorkout() {

    }
}
