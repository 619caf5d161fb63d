/*
 * Builds the wizard step where the user picks a weekly workout count, a start day and a workout
 * type, and writes each choice straight into the shared plan model's Options. Each control is
 * first set from what Options already holds and then given a listener, so coming back to this step
 * shows the earlier picks. validateInput returns a message while the workout count is still unset,
 * and null otherwise.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;

import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

/**
 * Wizard step 3: how many workouts a week, on which day the week's training starts, and the
 * preferred kind of workout.
 */
public class WizardPreferencesFragment extends WizardBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_preferences_fragment, container, false);

        // These ints line up by index with the labels, and WizardPlanSpinnerAdapter returns them
        // as item ids, so the listener gets the count itself rather than a row position.
        final int[] workoutsPerWeek = getResources().getIntArray(R.array.training_plan_times_per_week_ints);
        Spinner workoutsSpinner = (Spinner) v.findViewById(R.id.wizard_preferences_workouts_spinner);
        workoutsSpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(),
                getResources().getStringArray(R.array.training_plan_times_per_week), workoutsPerWeek));
        // Selects the row whose value equals the stored count. For example, values {2, 3, 4} and a
        // stored 3 select row 1. With no stored count, or no matching value, the spinner keeps its
        // default row.
        for (int i = 0; i < workoutsPerWeek.length; i++) {
            if (mTrainingPlanModel.Options.WorkoutsPerWeek != null && workoutsPerWeek[i] == mTrainingPlanModel.Options.WorkoutsPerWeek) {
                workoutsSpinner.setSelection(i);
            }
        }
        workoutsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // id is the value from the adapter, which falls back to the position only when the
                // values array is shorter than the labels. The cast narrows the long back to an
                // int.
                mTrainingPlanModel.Options.WorkoutsPerWeek = (int) id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Days 0 to 6, Monday first, as the schedule page shifts them.
        String[] days = getResources().getStringArray(R.array.training_plan_wizard_days);
        // Each day's value is its own index, so position and id agree for this spinner.
        int[] dayValues = new int[days.length];
        for (int i = 0; i < days.length; i++) {
            dayValues[i] = i;
        }
        Spinner daySpinner = (Spinner) v.findViewById(R.id.wizard_preferences_day_spinner);
        daySpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), days, dayValues));
        // The stored day is used directly as a row index, which works because the listener below
        // stores positions.
        if (mTrainingPlanModel.Options.PreferredTrainingDay != null) {
            daySpinner.setSelection(mTrainingPlanModel.Options.PreferredTrainingDay);
        }
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the position, which equals the id here because dayValues[i] is i.
                mTrainingPlanModel.Options.PreferredTrainingDay = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        RadioGroup typeGroup = (RadioGroup) v.findViewById(R.id.wizard_preferences_type_group);
        // Endurance until the user picks otherwise.
        if (mTrainingPlanModel.Options.PreferredWorkoutType == null) {
            mTrainingPlanModel.Options.PreferredWorkoutType = TrainingPlanOptions.WORKOUT_TYPE_ENDURANCE;
        }
        // Any stored type other than HIIT checks the endurance button.
        typeGroup.check(mTrainingPlanModel.Options.PreferredWorkoutType == TrainingPlanOptions.WORKOUT_TYPE_HIIT
                ? R.id.wizard_preferences_type_hiit : R.id.wizard_preferences_type_endurance);
        // Any checked button other than HIIT maps back to endurance, so this listener only ever
        // writes one of the two types.
        typeGroup.setOnCheckedChangeListener((group, checkedId) ->
                mTrainingPlanModel.Options.PreferredWorkoutType = checkedId == R.id.wizard_preferences_type_hiit
                        ? TrainingPlanOptions.WORKOUT_TYPE_HIIT : TrainingPlanOptions.WORKOUT_TYPE_ENDURANCE);

        return v;
    }

    @Override
    protected String validateInput() {
        // Only the workout count is required here. The day may stay unset, and the type always has
        // a value once onCreateView has run.
        if (mTrainingPlanModel.Options.WorkoutsPerWeek == null) {
            return getString(R.string.training_plan_wizard_preferences_verification);
        }
        return null;
    }
}
