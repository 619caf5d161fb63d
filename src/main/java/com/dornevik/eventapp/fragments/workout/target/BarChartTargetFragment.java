/*
 * Shows a speed or heart-rate target as a titled bar chart. prepareTraining, which the base class
 * calls on every resume, writes the title and target text from the Inschrijving's doel: value 3
 * shows the formatted target speed and value 6 shows the heart-rate zone. Any other value leaves
 * both texts as they were. updateTarget runs on each display update and redraws the chart through
 * MPAndroidChartWrapper, but only while the run has an Inschrijving that has a target.
 */
package com.dornevik.eventapp.fragments.workout.target;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.ui.chart.MPAndroidChartWrapper;
import nl.jalnedex.projectx.events.R;

public class BarChartTargetFragment extends TargetBaseFragment {

    private TextView mTitle;
    private TextView mTarget;

    private BarChart mBarChart;

    public BarChartTargetFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.workout_target_bar_chart_fragment, container, false);

        mTitle = (TextView) v.findViewById(R.id.workout_target_advanced_title);
        mTarget = (TextView) v.findViewById(R.id.workout_target_advanced_target_in_title);

        mBarChart = (BarChart) v.findViewById(R.id.workout_target_bar_chart);
        // The chart is configured once per view creation; later updates only push data into it.
        MPAndroidChartWrapper.setupWorkoutDetailChart(mBarChart);

        return v;
    }

    public void prepareTraining() {
        // Runs from onResume, after onCreateView, so mTitle and mTarget already exist; without an
        // Inschrijving nothing is changed.
        Inschrijving inschrijving = mApp.getRunData().getInschrijving();
        if (inschrijving != null) {
            int doel = inschrijving.getDoel();
            if (doel == 3) {
                // Speed
                mTitle.setText(getString(nl.sybelix.common.R.string.speed) + " " + getString(R.string.activity_target_target));
                mTarget.setText(RunDataFormatter.getFormattedSpeed(inschrijving.DoelSnelheid, true, false));
            } else if (doel == 6) {
                // Heart Rate
                mTitle.setText(getString(nl.sybelix.common.R.string.heart_rate) + " " + getString(R.string.activity_target_target));
                mTarget.setText("Zone " + inschrijving.DoelHartslagZone);
            }

        }
    }

    public void updateTarget() {
        // Voortgang
        RunData runData = mApp.getRunData();
        // Skips the redraw when the run has no Inschrijving or it has no target, leaving the
        // chart's last state on screen.
        if (runData.hasInschrijving() && runData.getInschrijving().hasDoel()) {
            MPAndroidChartWrapper.updateTargetBarChart(mApp, mBarChart);
        }
    }

    @Override
    public void updatePossibleTrainingPlanWorkout() {
    }
}
