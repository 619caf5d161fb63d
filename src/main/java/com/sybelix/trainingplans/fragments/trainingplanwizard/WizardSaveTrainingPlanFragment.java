/*
 * Shows a generated training plan schedule on a month calendar and lets the user change the
 * workouts per week and shift the preferred training day, resubmitting the options through
 * TrainingServiceApi after each change. The callback from getCallback delivers the first schedule
 * and fills both the calendar and the spinner. Later changes go through updateSchedule, whose
 * callback only redraws the calendar. State shared across callbacks includes mTrainingPlanModel,
 * mReceivedWorkouts, the request counter and mIsResumed. The progress container is shown while a
 * request is pending.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.api.TrainingServiceApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanSchedule;
import nl.sybelix.common.api.models.trainingplans.WorkoutSummary;

public class WizardSaveTrainingPlanFragment extends WizardBaseFragment {
    private static final String TAG = "WizardSave";
    private static final TrainingPlanSchedule fakeSchedule;
    private static final int OtherTrainingType = 3;
    private Spinner spinner;
    /**
     * Keyed by the workout date formatted with Time's "%x" pattern (date only), so a calendar tap
     * at any time of day finds that day's workout; it is cleared and refilled on every
     * loadCalendar.
     */
    private HashMap<String, WorkoutSummary> mReceivedWorkouts = new HashMap<String, WorkoutSummary>();
    /**
     * True only between onResume and onStop; the updateSchedule callbacks check it before touching
     * any UI.
     */
    private boolean mIsResumed = false;
    private LinearLayout mProgressLayout;
    /**
     * Swallows the first onItemSelected after the spinner is filled, because the spinner reports
     * its programmatic selection as if the user had chosen it.
     */
    private boolean mSpinnerListenerEnabled = false;
    /**
     * Incremented by each updateSchedule call; a response whose captured number no longer matches
     * was superseded by a later request and is dropped. For example, two quick shifts send
     * requests 1 and 2, and a late reply to 1 sees 1 != 2 and is ignored.
     */
    private int mScheduleRequest = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_plan_schedule_fragment, container, false);

        spinner = (Spinner) v.findViewById(R.id.plan_summary_workouts_per_week_spinner);
        mProgressLayout = (LinearLayout) v.findViewById(R.id.wizard_plan_schedule_progress_container);


        Button shiftLeft = (Button) v.findViewById(R.id.summary_button_shift_left);
        Button shiftRight = (Button) v.findViewById(R.id.summary_button_shift_right);

        shiftLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing preferred day is treated as day 0 before stepping.
                if (mTrainingPlanModel.Options.PreferredTrainingDay == null) {
                    mTrainingPlanModel.Options.PreferredTrainingDay = 0;
                }
                int curDay = mTrainingPlanModel.Options.PreferredTrainingDay;
                // For example, 0 becomes 6 and 3 becomes 2.
                int newDay = curDay == 0 ? 6 : curDay - 1; // wraps around the week
                Log.d(TAG, "newday = " + newDay);

                mTrainingPlanModel.Options.PreferredTrainingDay = newDay;

                // The start date moves back exactly 24 hours, keeping it in step with the
                // preferred day; StartDate must be non-null here.
                long startMillis = mTrainingPlanModel.Options.StartDate.getTime();
                long oneDayInMillis = TimeUnit.DAYS.toMillis(1);
                long shiftedMillis = startMillis - oneDayInMillis;

                // A new Date is assigned rather than changing the existing object in place.
                Date shiftDate = new Date();
                shiftDate.setTime(shiftedMillis);
                mTrainingPlanModel.Options.StartDate = shiftDate;
                updateSchedule();
            }
        });

        shiftRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTrainingPlanModel.Options.PreferredTrainingDay == null) {
                    mTrainingPlanModel.Options.PreferredTrainingDay = 0;
                }
                // For example, 6 steps to 7 and is wrapped to 0 on the next line.
                int newDay = mTrainingPlanModel.Options.PreferredTrainingDay + 1;
                newDay = newDay == 7 ? 0 : newDay; // wraps around the week

                mTrainingPlanModel.Options.PreferredTrainingDay = newDay;

                long startMillis = mTrainingPlanModel.Options.StartDate.getTime();
                long oneDayInMillis = TimeUnit.DAYS.toMillis(1);
                long shiftedMillis = startMillis + oneDayInMillis;

                Date shiftDate = new Date();
                shiftDate.setTime(shiftedMillis);
                mTrainingPlanModel.Options.StartDate = shiftDate;

                updateSchedule();
            }
        });

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_summary));

        return v;
    }

    /**
     * Fills the workouts-per-week spinner with every count from the schedule's minimum to its
     * maximum and selects the current option. It does nothing while the model or its schedule is
     * null.
     */
    private void loadDataIntoUi() {
        if (mTrainingPlanModel != null && mTrainingPlanModel.Schedule != null) {
            // spinner
            final int[] workouts = getWorkoutsArray(mTrainingPlanModel.Schedule.MinWorkoutsPerWeek, mTrainingPlanModel.Schedule.MaxWorkoutsPerWeek);
            ArrayList<String> spinnerArray = new ArrayList<String>();

            for (int i : workouts) {
                spinnerArray.add(Integer.toString(i));
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, spinnerArray);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.shared_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);

            // If the stored count is outside the range, no selection is set here and the adapter's
            // default applies.
            if (mTrainingPlanModel.Options.WorkoutsPerWeek != null) {
                for (int i = 0; i < workouts.length; i++) {
                    if (workouts[i] == mTrainingPlanModel.Options.WorkoutsPerWeek) {
                        // Disabled just before the programmatic selection so the callback it
                        // triggers is not taken as a user change.
                        mSpinnerListenerEnabled = false;
                        spinner.setSelection(i, false);
                        break;
                    }
                }
            } else {
                mSpinnerListenerEnabled = false;
                spinner.setSelection(0, false);
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first callback only arms the flag; only selections after that can change
                    // the plan.
                    if (!mSpinnerListenerEnabled) {
                        mSpinnerListenerEnabled = true;
                        Log.w(TAG, "Tried changing trainingplan from spinner, but trainingplan not loaded yet!");
                    } else {
                        // Only a different count triggers a resubmit; choosing the current count
                        // again does nothing.
                        if (mTrainingPlanModel.Options.WorkoutsPerWeek == null || mTrainingPlanModel.Options.WorkoutsPerWeek != workouts[position]) {
                            mTrainingPlanModel.Options.WorkoutsPerWeek = workouts[position];
                            updateSchedule();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // DOES NOTHING
                }
            });
        }
    }

    /**
     * Returns the consecutive integers from min to max inclusive; for example, min 2 and max 4
     * give [2, 3, 4]. If max equals min - 1 the array is empty, and a smaller max makes the size
     * negative and throws.
     */
    private int[] getWorkoutsArray(int min, int max) {
        int[] arr = new int[max - min + 1];
        int j = 0;
        for (int i = min; i <= max; i++) {
            arr[j] = i;
            j++;
        }
        return arr;
    }

    private void updateSchedule() {
        showProgress(true);
        // The pre-increment value is captured so each callback knows which request it answers.
        final int request = ++mScheduleRequest;
        TrainingServiceApi.submitTrainingPlan(mTrainingPlanModel.Options, new ApiCallback<TrainingPlanModel>() {
            @Override
            public void onSuccess(TrainingPlanModel trainingPlanModel) {
                // Stale replies also leave the progress bar visible, because the newest request
                // will hide it.
                if (request != mScheduleRequest) {
                    return;
                }
                showProgress(false);
                // The progress bar is hidden even when the fragment is not resumed, but no dialog
                // or calendar update happens then.
                if (mIsResumed) {
                    if (trainingPlanModel.IsOk) {
                        // Only the schedule is replaced; the spinner is not rebuilt, so its range
                        // stays as first loaded.
                        if (trainingPlanModel.Schedule.Workouts != null) {
                            mTrainingPlanModel.Schedule = trainingPlanModel.Schedule;
                            loadCalendar();
                        }
                    } else {
                        DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), trainingPlanModel.Message);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d(TAG, "onFailure: " + error.getMessage());
                if (request != mScheduleRequest) {
                    return;
                }
                showProgress(false);
                // isAdded is checked because getString and getActivity need an attached activity.
                if (mIsResumed && isAdded()) {
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), getString(R.string.training_plan_error));
                }
            }
        });
    }

    /**
     * Colors each workout's date by its phase, indexes the workouts by day and replaces the child
     * calendar. An empty workout list changes nothing, so the previous calendar stays on screen.
     */
    private void loadCalendar() {
        final TrainingPlanSchedule trainingPlanSchedule = mTrainingPlanModel.Schedule;
        Log.d(TAG, "workouts.size(): " + trainingPlanSchedule.Workouts.size());
        Log.d(TAG, "model message:" + trainingPlanSchedule.Message);
        if (trainingPlanSchedule.Workouts.size() != 0) {

            HashMap<Date, Drawable> colorMap = new HashMap<Date, Drawable>();
            mReceivedWorkouts.clear();

            // One Time instance is reused for formatting in the loop and later by the date
            // listener.
            final Time time = new Time();
            for (WorkoutSummary workoutSummary : trainingPlanSchedule.Workouts) {

                // A null phase is written back as 0 in the model itself.
                if (workoutSummary.Phase == null) {
                    workoutSummary.Phase = 0;
                }
                int res;
                // Phases 1 to 3 get their own colors; 0 and any other value fall back to grey.
                switch (workoutSummary.Phase) {
                    case 1:
                        res = R.color.training_plan_phase_1;
                        break;
                    case 2:
                        res = R.color.training_plan_phase_2;
                        break;
                    case 3:
                        res = R.color.training_plan_phase_3;
                        break;
                    case 0:
                        res = R.color.sportHiveGrey;
                        break;
                    default:
                        res = R.color.sportHiveGrey;
                }
                // Two workouts on the same Date key keep only the later one's color.
                colorMap.put(workoutSummary.Date, new ColorDrawable(getResources().getColor(res)));


                time.set(workoutSummary.Date.getTime());
                // Likewise only the last workout of a given day is kept for tap lookup.
                mReceivedWorkouts.put(time.format("%x"), workoutSummary);
            }

            Time firstWorkoutTime = new Time();
            // The calendar opens on the month of the first workout in list order, which is not
            // necessarily the earliest date.
            firstWorkoutTime.set(trainingPlanSchedule.Workouts.get(0).Date.getTime());

            final CaldroidFragment caldroidFragment = new CaldroidFragment();

            Bundle args = new Bundle();
            // Time.month counts from 0, while Caldroid's MONTH argument counts from 1.
            args.putInt(CaldroidFragment.MONTH, firstWorkoutTime.month + 1);
            args.putInt(CaldroidFragment.YEAR, firstWorkoutTime.year);
            args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false);
            caldroidFragment.setArguments(args);
            caldroidFragment.setBackgroundDrawableForDates(colorMap);

            CaldroidListener listener = new CaldroidListener() {

                @Override
                public void onSelectDate(Date date, View view) {
                    Log.d(TAG, "onSelectDate: " + date);
                    time.set(date.getTime());
                    // Taps on days without a workout find nothing and show no dialog.
                    final WorkoutSummary workout = mReceivedWorkouts.get(time.format("%x"));
                    if (workout != null) {
                        // The dialog title reuses the shared Time just set to the tapped date.
                        new AlertDialog.Builder(getActivity()).setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setTitle("Workout " + time.format("%x")).setMessage(workout.Summary).show();
                    }
                }
            };

            caldroidFragment.setCaldroidListener(listener);

            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            t.replace(R.id.calendar_view_container, caldroidFragment);
            // Allowing state loss lets a reply that arrives after the activity has saved its state
            // still replace the calendar without throwing; such a change may be lost on restore.
            t.commitAllowingStateLoss();
        }
    }

    @Override
    protected String validateInput() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
    }

    @Override
    public void onStop() {
        // The flag is cleared before super.onStop so callbacks arriving from here on skip UI work.
        mIsResumed = false;
        super.onStop();
    }

    static {
        fakeSchedule = new TrainingPlanSchedule();
    }

    /**
     * Builds the callback for the first schedule request. Unlike updateSchedule it checks neither
     * the request counter nor mIsResumed, only isAdded. On success it fills both the calendar and
     * the spinner.
     */
    public ApiCallback<TrainingPlanModel> getCallback() {
        return new ApiCallback<TrainingPlanModel>() {
            @Override
            public void onSuccess(TrainingPlanModel trainingPlanModel) {
                Log.d(TAG, "Training plan schedule received");
                // Returning here also skips hiding the progress bar, since the fragment is
                // detached.
                if (!isAdded()) {
                    return;
                }
                if (trainingPlanModel.IsOk) {
                    Log.d(TAG, "TrainingPlanModel Message: " + trainingPlanModel.IsOk);
                    Log.d(TAG, "TrainingPlanModel message: " + trainingPlanModel.Schedule.Message);
                    if (trainingPlanModel.Schedule.Workouts != null) {
                        mTrainingPlanModel.Schedule = trainingPlanModel.Schedule;
                        // The calendar is drawn first; the spinner is then built from the same new
                        // schedule's range.
                        loadCalendar();
                        loadDataIntoUi();
                    } else {
                        Log.d(TAG, "Received Schedule workouts is NULL!");
                    }
                } else {
                    Log.d(TAG, "Training plan schedule is not OK");
                    Log.d(TAG, "Training plan schedule message: " + trainingPlanModel.Message);
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), trainingPlanModel.Message);
                }

                // Reached after both the OK and the not-OK branches, so the progress bar hides in
                // either case.
                showProgress(false);
            }

            @Override
            public void onFailure(Throwable error) {
                Log.d(TAG, String.valueOf(error.getMessage()));
                if (isAdded()) {
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), getString(R.string.training_plan_error));
                }
                showProgress(false);
            }

        };
    }

    /**
     * mProgressLayout is only assigned in onCreateView, so calls made before the view exists are
     * ignored.
     */
    public void showProgress(boolean show) {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
