/*
 * Shows a circular countdown toward a distance (doel 1), time (2) or calorie (4) target.
 * prepareTraining sets the title and caption for the target type and then calls updateTarget.
 * updateTarget compares the amount completed with the target and fills the texts and the bar. Once
 * completed reaches the target, it shows "Done!", fires the audio coach's doelGehaald and clears
 * the target on the Inschrijving. clearAndRemoveAllSessionData hides the whole view, and the next
 * update that is not yet complete shows it again.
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

public class CountdownSimpleTargetFragment extends TargetBaseFragment {

    private static final String TAG = "TargetFragment";

    private View mParentView;

    protected TextView mTargetTitle;
    protected TextView mActualTarget;
    protected TextView mTargetRemaining;
    protected TextView mTargetRemainingCaption;

    private TextView mTargetCompleted;
    protected CircularProgressBar mCircularProgressBarTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.workout_target_simple_countdown_fragment, container, false);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_activity_target_display));

        mTargetTitle = (TextView) mParentView.findViewById(R.id.workout_target_simple_title);
        mActualTarget = (TextView) mParentView.findViewById(R.id.workout_target_simple_actual_target);
        mCircularProgressBarTarget = (CircularProgressBar) mParentView.findViewById(R.id.workout_target_circular_progress_bar);
        mTargetRemaining = (TextView) mParentView.findViewById(R.id.workout_target_simple_remaining);
        mTargetRemainingCaption = (TextView) mParentView.findViewById(R.id.workout_target_simple_remaining_togo);
        mTargetCompleted = (TextView) mParentView.findViewById(R.id.workout_target_simple_completed);

        return mParentView;
    }

    public void prepareTraining() {
        RunData runData = mApp.getRunData();
        // The bar is shown and the title and caption are set only when a target exists;
        // updateTarget is called either way but applies the same check.
        if (runData.hasInschrijving() && runData.getInschrijving().hasDoel()) {
            mCircularProgressBarTarget.setVisibility(View.VISIBLE);

            Inschrijving inschrijving = runData.getInschrijving();
            int doel = inschrijving.getDoel();

            // Doel values other than 1, 2 and 4 leave the title and caption as they are in the
            // layout.
            switch (doel) {
                case 1:
                    // Distance
                    mTargetTitle.setText(getResources().getString(nl.sybelix.common.R.string.distance) + " " + getResources().getString(R.string.activity_target_target));
                    mTargetRemainingCaption.setText(mApp.getString(R.string.activity_target_remaining_distance));
                    break;
                case 2:
                    // Time
                    mTargetTitle.setText(getResources().getString(nl.sybelix.common.R.string.time) + " " + getResources().getString(R.string.activity_target_target));
                    mTargetRemainingCaption.setText(mApp.getString(R.string.activity_target_remaining_distance));
                    break;
                case 4:
                    // Calories
                    mTargetTitle.setText(mApp.getString(nl.sybelix.common.R.string.calories) + " " + mApp.getString(R.string.activity_target_target));
                    mTargetRemainingCaption.setText(mApp.getString(R.string.activity_target_remaining_kcal));
                    break;
            }
        }
        updateTarget();
    }

    public void updateTarget() {
        RunData runData = mApp.getRunData();
        if (runData.hasInschrijving() && runData.getInschrijving().hasDoel()) {
            Inschrijving inschrijving = runData.getInschrijving();

            // Defaults for any other doel: 0 >= 100 is false, so the else branch shows empty texts
            // with the bar at 0 of 100.
            int completed = 0;
            int maxValue = 100;

            String targetText = "";
            String targetRemainingText = "";
            String targetCompletedText = "";

            int doel = inschrijving.getDoel();

            switch (doel) {
                case 1:
                    // Distance
                    completed = runData.getDistance();
                    maxValue = inschrijving.AfstandInMeters;

                    final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    DecimalFormat df = new DecimalFormat("#.##", symbols);

                    targetText = RunDataFormatter.getFormattedDistanceInKmOrMile(maxValue, true, df);
                    // Remaining is target minus completed before formatting, e.g. a target of 5000
                    // with 3200 done passes 1800.
                    targetRemainingText = RunDataFormatter.getFormattedDistanceInKmOrMile(maxValue - completed, true, df);
                    targetCompletedText = RunDataFormatter.getFormattedDistanceInKmOrMile(completed, true, df);
                    break;
                case 2:
                    // Time
                    completed = (int) runData.getRunningTime();
                    maxValue = inschrijving.StreeftijdInSecondes;

                    targetText = RunDataFormatter.secondesToDisplay(maxValue, false);
                    targetRemainingText = RunDataFormatter.secondesToDisplay(maxValue - completed, false);
                    targetCompletedText = RunDataFormatter.secondesToDisplay(completed, false);
                    break;
                case 4:
                    // Calories
                    completed = runData.getKcal();
                    maxValue = inschrijving.DoelKcal;

                    // Plain string concatenation, e.g. DoelKcal 400 with 150 burnt gives "400",
                    // "250" and "150".
                    targetText = "" + maxValue;
                    targetRemainingText = "" + (maxValue - completed);
                    targetCompletedText = "" + completed;
                    break;
                default:
                    break;
            }

            // Reaching the target exactly counts as done; when it is overshot, the remaining text
            // goes negative, e.g. 420 of 400 kcal shows "-20".
            if (completed >= maxValue) {
                // This branch does not change visibility, so a view hidden by
                // clearAndRemoveAllSessionData stays hidden here.
                mActualTarget.setText("Done!");
                mTargetRemaining.setText(targetRemainingText);
                mCircularProgressBarTarget.setMax(maxValue);
                mCircularProgressBarTarget.setProgress(completed);
                mTargetCompleted.setText(targetCompletedText);

                Log.i(TAG, mApp.getString(R.string.activity_target_target_completed));

                // The announcement is triggered before the target is cleared on the Inschrijving
                // object that runData returns.
                mApp.getAudioCoach().doelGehaald();
                inschrijving.clearDoel();

            } else {
                // Re-shows a root view that clearAndRemoveAllSessionData may have hidden.
                mParentView.setVisibility(View.VISIBLE);
                mActualTarget.setText(targetText);
                mTargetRemaining.setText(targetRemainingText);
                mCircularProgressBarTarget.setMax(maxValue);
                mCircularProgressBarTarget.setProgress(completed);
                mTargetCompleted.setText(targetCompletedText);
            }
        }
    }

    @Override
    public void updatePossibleTrainingPlanWorkout() {
    }

    @Override
    public void clearAndRemoveAllSessionData() {
        // Hides the root view; it is shown again only by the next update whose target is not yet
        // complete.
        mParentView.setVisibility(View.GONE);
    }
}
