/*
 * Shows the live statistics of a running workout (time, distance, speed, calories, heart rate) and
 * either a bar chart or a target panel. onCreateView binds the text views one-way to the shared
 * ActivityViewModel's data view model and starts a Handler loop that calls updateDisplay every two
 * seconds until onDestroyView removes it. Tapping a statistic or the target panel opens a
 * WorkoutSetTargetDialogFragment, except when the host is a WorkoutActivity started from a
 * training plan. onResume picks a target fragment from the current RunData and places it into the
 * target container through the host's FragmentListener.
 */
package com.dornevik.eventapp.fragments.workout;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvorio.BindingMode;
import com.solvorio.converters.ToStringConverter;
import com.solvorio.ui.UiBinder;
import com.github.mikephil.charting.charts.BarChart;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.fragments.workout.setuprun.WorkoutSetTargetDialogFragment;
import com.dornevik.eventapp.fragments.workout.target.BarChartTargetFragment;
import com.dornevik.eventapp.fragments.workout.target.CountdownAdvancedTargetFragment;
import com.dornevik.eventapp.fragments.workout.target.CountdownSimpleTargetFragment;
import com.dornevik.eventapp.fragments.workout.target.TargetBaseFragment;
import com.dornevik.eventapp.fragments.workout.target.TrainingPlanTargetFragment;

import nl.jalnedex.solvorio.converters.IntToTextColorConverter;
import nl.jalnedex.solvorio.converters.IntToVisibilityConverter;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.ui.chart.MPAndroidChartWrapper;
import nl.jalnedex.core.ui.converters.DistanceConverter;
import nl.jalnedex.core.ui.converters.ShortTimeConverter;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.interfaces.FragmentListener;

/**
 * The host activity must implement both FragmentListener and
 * WorkoutSetTargetDialogFragment.TargetDialogListener, because onAttach casts to each.
 */
public class WorkoutStatsFragment extends Fragment {
    /**
     * Set in onAttach; it supplies the RunData and settings read by the click handlers, onResume
     * and updateDisplay.
     */
    private EventApp mApp;
    private BarChart mBarChart;
    /**
     * Chosen by createTargetFragment; stays null until one of its branches matches.
     */
    private TargetBaseFragment mTargetFragment;
    private FrameLayout mTargetContainer;
    private LinearLayout mHeartRateContainer;
    private WorkoutSetTargetDialogFragment.TargetDialogListener mSetTargetListener;
    private FragmentListener mFragmentListener;
    private ActivityViewModel mViewModel;
    /**
     * Kept so that onDestroyView can stop the refresh loop started in onCreateView.
     */
    private Handler mHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException if the activity does not implement the expected
        // type.
        mApp = (EventApp) getActivity().getApplication();
        mFragmentListener = (FragmentListener) getActivity();
        mSetTargetListener = (WorkoutSetTargetDialogFragment.TargetDialogListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the dialog listener is cleared; mApp and mFragmentListener keep their references.
        mSetTargetListener = null;
    }

    @Override
    public void onDestroyView() {
        // Stops the repeating refresh; onCreateView starts a new one when the view is recreated.
        if (mHandler != null) {
            // A null token removes every pending callback, including the self-reposting refresh
            // runnable.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_stats_fragment, container, false);

        mViewModel = ActivityViewModel.getInstance();

        mBarChart = (BarChart) v.findViewById(R.id.workout_stats_fragment_barchart);
        MPAndroidChartWrapper.setupWorkoutDetailChart(mBarChart);

        UiBinder.bind(v, R.id.text_time, "Text", mViewModel.mDataViewModel, "RunningTime", BindingMode.ONE_WAY, new ShortTimeConverter());
        UiBinder.bind(v, R.id.text_distance, "Text", mViewModel.mDataViewModel, "NonFormattedDistanceInMeters", BindingMode.ONE_WAY, new DistanceConverter());
        UiBinder.bind(v, R.id.label_distance_unit, "Text", mViewModel.mDataViewModel, "DistanceUnit", BindingMode.ONE_WAY, new ToStringConverter("%s"));
        UiBinder.bind(v, R.id.text_speed, "Text", mViewModel.mDataViewModel, "Speed", BindingMode.ONE_WAY);
        UiBinder.bind(v, R.id.label_speed_unit, "Text", mViewModel.mDataViewModel, "SpeedUnit", BindingMode.ONE_WAY, new ToStringConverter("%s"));
        UiBinder.bind(v, R.id.text_calories, "Text", mViewModel.mDataViewModel, "Calories", BindingMode.ONE_WAY, new ToStringConverter());
        UiBinder.bind(v, R.id.text_heartrate, "Text", mViewModel.mDataViewModel, "Heartrate", BindingMode.ONE_WAY, new ToStringConverter());

        // The text colour and the visibility binding below both convert PausedState using the same
        // argument 3.
        UiBinder.bind(v, R.id.text_time, "mTextColor", mViewModel.mDataViewModel, "PausedState", BindingMode.ONE_WAY, new IntToTextColorConverter(3, getResources().getColor(nl.sybelix.common.R.color.text_primary_dark), getResources().getColor(nl.sybelix.common.R.color.text_secondary_dark)));
        UiBinder.bind(v, R.id.workout_stats_fragment_auto_paused, "Visibility", mViewModel.mDataViewModel, "PausedState", new IntToVisibilityConverter(3));

        mTargetContainer = (FrameLayout) v.findViewById(R.id.target_container);
        mHeartRateContainer = (LinearLayout) v.findViewById(R.id.workout_stats_heartrate_panel);

        mTargetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity) getActivity();
                // Dialogs are blocked only for a WorkoutActivity whose fromTrainingPlan flag is
                // set; any other BaseActivity may open them.
                if (activity != null && ((!(activity instanceof WorkoutActivity)) || !((WorkoutActivity) activity).fromTrainingPlan)) {
                    // The panel dialog opens only when the RunData has a value from
                    // getInschrijving() whose hasDoel() is true, and it is prefilled with that
                    // getDoel() value.
                    if (mApp.getRunData().getInschrijving() != null && mApp.getRunData().getInschrijving().hasDoel()) {
                        WorkoutSetTargetDialogFragment dialogFragment = WorkoutSetTargetDialogFragment.newInstance(activity, mApp.getRunData().getInschrijving().getDoel());
                        if (dialogFragment != null) {
                            dialogFragment.show(activity.getSupportFragmentManager(), "a");
                        }
                    }
                }
            }
        });

        // Refresh the display every two seconds
        final Handler handler = new Handler();
        mHandler = handler;
        Runnable updateDisplay = new Runnable() {
            @Override
            public void run() {
                updateDisplay();
                // The runnable reposts itself through the captured handler, so it repeats every
                // 2000 ms until the callbacks are removed.
                handler.postDelayed(this, 2000);
            }
        };
        handler.postDelayed(updateDisplay, 2000);

        setupTargetClickListeners(v);
        // Runs once right away, so the panels' visibility is correct before the first delayed
        // refresh.
        updateDisplay();
        return v;
    }

    private void setupTargetClickListeners(View v) {
        FrameLayout speedContainer = (FrameLayout) v.findViewById(R.id.workout_stats_fragment_speed_container);
        FrameLayout distanceContainer = (FrameLayout) v.findViewById(R.id.workout_stats_fragment_distance_container);
        FrameLayout heartRateContainer = (FrameLayout) v.findViewById(R.id.workout_stats_fragment_heartrate_container);
        FrameLayout kcalContainer = (FrameLayout) v.findViewById(R.id.workout_stats_fragment_kcal_container);
        FrameLayout timeContainer = (FrameLayout) v.findViewById(R.id.workout_stats_fragment_time_container);

        // Tags hold the target type shown by each container
        speedContainer.setTag(3);
        distanceContainer.setTag(1);
        heartRateContainer.setTag(6);
        kcalContainer.setTag(4);
        timeContainer.setTag(2);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity != null) {
                    // setTag stored an Integer, so this cast unboxes it back to the target number
                    // passed to the dialog.
                    int tag = (int)v.getTag();
                    if ((!(activity instanceof WorkoutActivity)) || !((WorkoutActivity) activity).fromTrainingPlan) {
                        WorkoutSetTargetDialogFragment dialogFragment = WorkoutSetTargetDialogFragment.newInstance(activity, tag);
                        dialogFragment.setTargetListener(mSetTargetListener);
                        if (dialogFragment != null) {
                            // Every container shows its dialog under the same fragment tag,
                            // "speed".
                            dialogFragment.show(activity.getSupportFragmentManager(), "speed");
                        }
                    }
                }
            }
        };

        speedContainer.setOnClickListener(listener);
        distanceContainer.setOnClickListener(listener);
        heartRateContainer.setOnClickListener(listener);
        kcalContainer.setOnClickListener(listener);
        timeContainer.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        // Settings are reloaded on each resume, before the target fragment is chosen.
        mApp.getSettings().ensureReadSettings();
        if (mViewModel == null) {
            mViewModel = ActivityViewModel.getInstance();
        }
        // A new target fragment is built on every resume and then swapped into target_container,
        // replacing the one from the previous resume.
        createTargetFragment();
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity != null && mTargetFragment != null) {
            mFragmentListener.replaceFragment(R.id.target_container, mTargetFragment, false);
        }
        super.onResume();
    }

    /**
     * The target panel and the bar chart are shown as alternatives: with a registration the target
     * panel shows, without one the chart does. The chart data is reloaded on every call.
     */
    public void updateDisplay() {
        // The Handler can still fire while the fragment is detached; isAdded() keeps those calls
        // from touching the views.
        if (isAdded()) {
            RunData runData = mApp.getRunData();
            mHeartRateContainer.setVisibility(runData.hasHeartRateData() ? View.VISIBLE : View.GONE);
            mTargetContainer.setVisibility(runData.hasInschrijving() ? View.VISIBLE : View.GONE);
            mBarChart.setVisibility(!runData.hasInschrijving() ? View.VISIBLE : View.GONE);
            MPAndroidChartWrapper.setBarChartData(mApp, mBarChart, 1);
        }
    }

    private void createTargetFragment() {
        RunData runData = mApp.getRunData();
        // A registration with exercises takes priority over its getDoel() value. For example,
        // getDoel() 2 with exercises gives a TrainingPlanTargetFragment, not a countdown.
        if (runData.hasInschrijving() && runData.getInschrijving().hasOefeningen()) {
            mTargetFragment = new TrainingPlanTargetFragment();
        } else if (runData.getInschrijving() != null && (runData.getInschrijving().getDoel() == 1 ||
                runData.getInschrijving().getDoel() == 2 ||
                runData.getInschrijving().getDoel() == 4)) {
            mTargetFragment = new CountdownSimpleTargetFragment();
        } else if (runData.getInschrijving() != null && (runData.getInschrijving().getDoel() == 0)) {
            mTargetFragment = new CountdownAdvancedTargetFragment();
        } else if (runData.getInschrijving() != null && (runData.getInschrijving().getDoel() == 3 ||
                runData.getInschrijving().getDoel() == 6)) {
            // getDoel() values 3 and 6 give a bar chart. Any other value leaves mTargetFragment
            // unchanged, so the fragment from an earlier call (or null) is used again.
            mTargetFragment = new BarChartTargetFragment();
        }
    }

    public void reset() {
        // mBarChart stays null until onCreateView has run, so reset is safe to call before then.
        if (mBarChart != null) {
            mBarChart.clear();
        }
    }
}
