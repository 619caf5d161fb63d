/*
 * Runs the training-plan wizard step where the user sets a race goal: distance, finishing time,
 * start date and goal date. Each choice is written straight into mTrainingPlanModel.Options, which
 * comes from WizardBaseFragment, and the text views are filled from those same fields, so coming
 * back to this step shows earlier choices. onCreateView must run before prefillUserData, which
 * uses the spinner and text views it assigns, and onResume fills in a start date when none is set.
 * validateInput returns null when the goal is complete and far enough after the start day,
 * otherwise an error string.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;
import com.sybelix.trainingplans.interfaces.TrainingPlanConfigProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.SecondsToDisplay;
import nl.sybelix.common.ui.TimePickerWithSecondsDialog;
import nl.sybelix.common.ui.TimeWithSecondsPicker;
import nl.sybelix.common.util.DateUtil;

public class WizardSetGoalFragment extends WizardBaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Distances in meters, read from the same array resource as the spinner; onCheckedChanged
     * indexes it by radio-button position.
     */
    private int[] mDistanceMeters;
    /**
     * Kept so the time-row click can tell whether the picker is already showing and the watcher
     * can read the picked duration.
     */
    private TimePickerWithSecondsDialog mDialog;
    private Spinner mDistanceSpinner;
    private TextView mSecondsText;
    private TextView mGoalDateText;
    private TextView mStartDateText;
    /**
     * Row holding the goal time; prefillUserData flashes its background to draw attention to it.
     */
    private View mSetGoalTimeContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_set_goal_fragment, container, false);

        // Same resource as the adapter's meter list, so a spinner position indexes this array
        // directly.
        final int[] selectedDistances = getResources().getIntArray(R.array.training_plan_wizard_distances_meters);

        mDistanceSpinner = (Spinner) v.findViewById(R.id.training_plan_wizard_distance_spinner);
        mDistanceSpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.training_plan_wizard_distances_text),
                getResources().getIntArray(R.array.training_plan_wizard_distances_meters)));

        // Each selection, including those made by setSelection below, writes the chosen meters
        // into the model.
        mDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mTrainingPlanModel.Options.GoalRaceDistanceInM = selectedDistances[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // We use this to preset the correct index in the spinner.
        if (mTrainingPlanModel.Options.GoalRaceDistanceInM != null) {
            // There is no break, so if a distance occurs twice the last match wins; a stored
            // distance missing from the array leaves the spinner where it is.
            for (int i = 0; i < selectedDistances.length; i++) {
                if (selectedDistances[i] == mTrainingPlanModel.Options.GoalRaceDistanceInM) {
                    mDistanceSpinner.setSelection(i);
                }
            }
        } else {
            mDistanceSpinner.setSelection(0);
        }

        mSecondsText = (TextView) v.findViewById(R.id.training_plan_wizard_time);
        mStartDateText = (TextView) v.findViewById(R.id.training_plan_start_date);
        mGoalDateText = (TextView) v.findViewById(R.id.training_plan_goal_date);
        mSetGoalTimeContainer = v.findViewById(R.id.wizard_set_goal_time_container);

        v.findViewById(R.id.wizard_plan_preferences_start_date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-date picker opens on today.
                Calendar c = Calendar.getInstance();

                new DatePickerDialog(mContext, R.style.TrainingPlans_DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int y, int m, int d) {
                        Time time = new Time();
                        time.set(d, m, y);

                        // Stores local midnight of the picked day, while onResume's default start
                        // date keeps the current time of day. The 84-day check in validateInput
                        // counts from local midnight of the start day.
                        mTrainingPlanModel.Options.StartDate = new Date(time.toMillis(false));
                        mStartDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.StartDate, mAppConfig.getLocale()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        v.findViewById(R.id.wizard_set_goal_date_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                long twelveWeeksAndADay = TimeUnit.DAYS.toMillis(85); // one day past the 12-week minimum
                // The picker opens 85 days after the start date, or after now if none is set; this
                // only preselects a day, and an earlier pick is still possible and then rejected
                // by validateInput.
                if (mTrainingPlanModel.Options.StartDate == null) {
                    c.setTimeInMillis(c.getTimeInMillis() + twelveWeeksAndADay);
                } else {
                    c.setTimeInMillis(mTrainingPlanModel.Options.StartDate.getTime() + twelveWeeksAndADay);
                }

                new DatePickerDialog(mContext, R.style.TrainingPlans_DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int y, int m, int d) {
                        Time time = new Time();
                        time.set(d, m, y);

                        // Same local-midnight rule as the start date, so a goal on exactly the
                        // 84th day matches the minimum in validateInput and passes.
                        mTrainingPlanModel.Options.GoalRaceDate = new Date(time.toMillis(false));
                        mGoalDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.GoalRaceDate, mAppConfig.getLocale()));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        mDistanceMeters = getResources().getIntArray(R.array.training_plan_wizard_distances_meters);

        // Seeded with 0 seconds when no goal time exists yet.
        mDialog = TimePickerWithSecondsDialog.newInstance(
                new TimeWithSecondsPicker.TimeWatcher() {

                    @Override
                    public void onTimeChanged(int hour, int minute, int amPm) {
                        // The hour, minute and amPm arguments are not used; the full duration is
                        // read from the picker instead.
                        mTrainingPlanModel.Options.GoalRaceTimeInS = mDialog.getTimePicker().getDuurInSecondes();

                        // A zero duration shows the not-selected text, the same as the null case
                        // below.
                        if(mTrainingPlanModel.Options.GoalRaceTimeInS > 0) {
                            mSecondsText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.GoalRaceTimeInS, false));
                        } else {
                            mSecondsText.setText(getString(R.string.training_plan_not_selected));
                        }
                        validateInput();
                    }
                }, mTrainingPlanModel.Options.GoalRaceTimeInS == null ? 0 : mTrainingPlanModel.Options.GoalRaceTimeInS);

        String goalRaceTime;
        if (mTrainingPlanModel.Options.GoalRaceTimeInS == null) {
            goalRaceTime = getString(R.string.training_plan_not_selected);
        } else {
            goalRaceTime = SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.GoalRaceTimeInS, false);
        }

        mSecondsText.setText(goalRaceTime);

        v.findViewById(R.id.wizard_set_goal_time_container).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getDialog is null before the first show, so the first tap opens the
                        // picker and a tap while it is open does nothing.
                        if (mDialog.getDialog() == null || !mDialog.getDialog().isShowing()) {
                            mDialog.show(getFragmentManager(), null);
                        }

                    }
                });

        if (mTrainingPlanModel.Options.StartDate != null) {
            mStartDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.StartDate, mAppConfig.getLocale()));
        } else {
            mStartDateText.setText(getString(R.string.training_plan_not_selected));
        }

        if (mTrainingPlanModel.Options.GoalRaceDate != null) {
            mGoalDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.GoalRaceDate, mAppConfig.getLocale()));
        } else {
            mGoalDateText.setText(getString(R.string.training_plan_not_selected));
        }

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_wizard_goal));
        return v;
    }

    @Override protected void prefillUserData() {
        // Use the application's race configuration to prefill fields.
        TrainingPlanConfigProvider configProvider = (TrainingPlanConfigProvider) getActivity().getApplication();

        // Select the wizard distance closest to the configured race distance.
        int[] mDistanceMeters = getResources().getIntArray(R.array.training_plan_wizard_distances_meters);
        int lastEventDistance = configProvider.getRaceDistanceMeters();
        // Nearest-match search: with an example array 5000, 10000, 21097 and a configured 8000,
        // the differences are 3000, 2000 and 13097, so index 1 is chosen. The strict comparison
        // keeps the earlier index on a tie, and a distance of zero or less leaves the spinner
        // alone.
        if (lastEventDistance > 0){
            int minDiff = Integer.MAX_VALUE;
            int bestIndex = 0;
            for (int i = 0; i < mDistanceMeters.length; i++){
                int diff = Math.abs(mDistanceMeters[i] - lastEventDistance);
                if (diff < minDiff) {
                    bestIndex = i;
                    minDiff = diff;
                }
            }
            mDistanceSpinner.setSelection(bestIndex);
        }

        // Prefill goal date with the upcoming race date if it lies in the future.
        long upcomingRaceDate = configProvider.getRaceDateMsUtc();
        long now = System.currentTimeMillis();
        // Only a race date later than now replaces the goal date, and it is stored as given, not
        // moved to local midnight like picker dates.
        if (upcomingRaceDate > now) {
            mTrainingPlanModel.Options.GoalRaceDate = new Date(upcomingRaceDate);
            mGoalDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.GoalRaceDate, mAppConfig.getLocale()));

            // The unset state is detected from the displayed text, so the highlight runs only when
            // a distance was configured and the goal time still shows the not-selected string.
            if(lastEventDistance > 0 && mSecondsText.getText().toString().equals(getString(R.string.training_plan_not_selected))) {
                // Keeps the RGB part of the primary colour and drops its alpha byte, so an alpha
                // can be added back on each frame.
                int startColor = getResources().getColor(R.color.colorPrimary) & 0x00ffffff;
                final Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Alpha falls from 255 at interpolatedTime 0 to 0 at 1; 255 shifted left
                        // by 24 is 0xFF000000, and adding it to the alpha-free colour fills the
                        // top byte, so the row fades from solid primary to transparent.
                        int alpha = ((int)(255.0 * (1.0 - interpolatedTime))) << 24;
                        mSetGoalTimeContainer.setBackgroundColor(startColor + alpha);
                    }
                };

                animation.setDuration(1500);
                animation.setInterpolator(new DecelerateInterpolator());

                // Starts the fade 200 ms later rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSetGoalTimeContainer.startAnimation(animation);
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The default start date is the current moment, with its time of day kept.
        if (mTrainingPlanModel.Options.StartDate == null){
            mTrainingPlanModel.Options.StartDate = new Date();
            mStartDateText.setText(DateUtil.formatSimpleDate(mTrainingPlanModel.Options.StartDate, mAppConfig.getLocale()));
        }
    }

    @Override
    protected String validateInput() {

        String errorText = null;

        // A missing date gives the generic missing-fields error before anything else is checked.
        if (mTrainingPlanModel.Options.StartDate == null || mTrainingPlanModel.Options.GoalRaceDate == null) {
            errorText = getString(R.string.training_plan_your_goal_fields_verification);
        } else {
            long timeDifference = mTrainingPlanModel.Options.GoalRaceDate.getTime() - mTrainingPlanModel.Options.StartDate.getTime();

            // Debug logs of both dates and their gap in milliseconds.
            Log.d("WizardPreferences", "goal, start = " + mTrainingPlanModel.Options.GoalRaceDate.toString() + ", " + mTrainingPlanModel.Options.StartDate.toString());
            Log.d("WizardPreferences", "timeDifference (start and goal): " + timeDifference);

            // The goal must be at least 84 calendar days (12 weeks) after the local start day.
            // A shorter gap gets the date error instead of the
            // missing-fields error.
            Calendar minGoal = DateUtil.startOfDay(mTrainingPlanModel.Options.StartDate);
            minGoal.add(Calendar.DAY_OF_MONTH, 7 * 12); // 12 weeks * 7 days
            // A goal before the start, or before minGoal, gets the date error. For example, with a
            // start at 15:00 on some day and startOfDay returning that day's midnight, minGoal is
            // midnight 84 days later; a goal picked for that day passes and one picked a day
            // earlier fails.
            if(timeDifference < 0 || mTrainingPlanModel.Options.GoalRaceDate.getTime() < minGoal.getTimeInMillis()) {
                errorText = getString(R.string.training_plan_your_goal_date_verification);
            } else {
                // Reached only when both dates pass, so this error means the distance or time is
                // missing or not positive.
                if (mTrainingPlanModel.Options.GoalRaceDate == null ||
                        mTrainingPlanModel.Options.GoalRaceDistanceInM == null ||
                        mTrainingPlanModel.Options.GoalRaceDistanceInM <= 0 ||
                        mTrainingPlanModel.Options.GoalRaceTimeInS == null ||
                        mTrainingPlanModel.Options.GoalRaceTimeInS <= 0) {
                    errorText = getString(R.string.training_plan_your_goal_fields_verification);
                }
            }
        }

        return errorText;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The checked button's position in the group indexes mDistanceMeters, so the radio buttons
        // must be in the same order as the distances array.
        View radioButton = radioGroup.findViewById(checkedId);
        int index = radioGroup.indexOfChild(radioButton);

        mTrainingPlanModel.Options.GoalRaceDistanceInM = mDistanceMeters[index];
        validateInput();
    }
}
