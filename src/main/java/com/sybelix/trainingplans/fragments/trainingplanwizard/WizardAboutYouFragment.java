/*
 * Wizard step that asks for the previous race distance and time, years of running experience,
 * gender, age and weight. Each widget is prefilled from mTrainingPlanModel.Options, the model
 * shared with the host through WizardBaseFragment.onAttach. Each widget also writes changes
 * straight back into that model, so no separate save step exists. The race time is chosen in a
 * dialog that reports back through onTimeChanged. Validation requires only a previous race
 * distance.
 */
package com.sybelix.trainingplans.fragments.trainingplanwizard;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.converters.SecondsToDisplay;
import nl.sybelix.common.ui.TimePickerWithSecondsDialog;
import nl.sybelix.common.ui.TimeWithSecondsPicker;

public class WizardAboutYouFragment extends WizardBaseFragment implements TimeWithSecondsPicker.TimeWatcher, RadioButton.OnCheckedChangeListener {

    private TimePickerWithSecondsDialog mTimePickerDialog;
    private EditText mAge;
    private EditText mWeight;
    private RadioButton mButtonMale;
    private RadioButton mButtonFemale;
    private RadioGroup mRadioGroup;
    private TextView mTimeText;

    private static final int MIN_AGE = 8;
    private static final int MAX_AGE = 120;
    private static final int MIN_WEIGHT = 30;
    private static final int MAX_WEIGHT = 200;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_about_you_fragment, container, false);

        // The listener keeps this array, and a spinner position indexes it directly because the
        // adapter is built from the same meters resource.
        final int[] selectedDistances = this.getResources().getIntArray(R.array.training_plan_wizard_distances_meters);
        Spinner distanceSpinner = (Spinner) v.findViewById(R.id.training_plan_previous_distance_spinner);
        distanceSpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.training_plan_wizard_distances_text), getResources().getIntArray(R.array.training_plan_wizard_distances_meters)));
        // Each matching entry selects its index. If no entry equals the stored distance, the
        // spinner keeps its default selection.
        if (mTrainingPlanModel.Options.PreviousRaceDistanceInM != null) {
            for (int i = 0; i < selectedDistances.length; i++) {
                if (selectedDistances[i] == mTrainingPlanModel.Options.PreviousRaceDistanceInM) {
                    distanceSpinner.setSelection(i);
                }
            }
        } else {
            distanceSpinner.setSelection(0);
        }

        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the meters for the chosen position, e.g. position 2 stores
                // selectedDistances[2].
                mTrainingPlanModel.Options.PreviousRaceDistanceInM = selectedDistances[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mTimeText = (TextView) v.findViewById(R.id.training_plan_wizard_previous_time);
        // A null or zero stored time shows the "not selected" text instead of a formatted time.
        if (mTrainingPlanModel.Options.PreviousRaceTimeInS != null && mTrainingPlanModel.Options.PreviousRaceTimeInS > 0) {
            mTimeText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.PreviousRaceTimeInS, false));
        } else {
            mTimeText.setText(getString(R.string.training_plan_not_selected));
        }

        View timeLayout = v.findViewById(R.id.wizard_about_you_previous_time_container);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the stored time, or at 0 when there is none. Because this
                // fragment is passed as the TimeWatcher, the chosen time comes back through
                // onTimeChanged.
                mTimePickerDialog = TimePickerWithSecondsDialog.newInstance(WizardAboutYouFragment.this, mTrainingPlanModel.Options.PreviousRaceTimeInS == null ? 0 : mTrainingPlanModel.Options.PreviousRaceTimeInS);
                mTimePickerDialog.show(getChildFragmentManager(), null);
            }
        });

        final TypedArray years = getResources().obtainTypedArray(R.array.years_running_experience_values);
        Spinner yearsExperienceSpinner = (Spinner) v.findViewById(R.id.training_plan_how_long_running_spinner);

        // The adapter must be set before the selection, otherwise setAdapter resets it
        yearsExperienceSpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.years_running_experience), getResources().getIntArray(R.array.years_running_experience_values)));

        // A null stored value is compared as 0, so the entry whose value is 0 gets selected when
        // nothing was stored.
        for (int i = 0; i < years.length(); i++) {
            if (years.getInt(i, 0) == (mTrainingPlanModel.Options.YearsTrainingExperience == null ? 0 : mTrainingPlanModel.Options.YearsTrainingExperience)) {
                yearsExperienceSpinner.setSelection(i);
            }
        }

        yearsExperienceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same values resource the adapter was built from.
                mTrainingPlanModel.Options.YearsTrainingExperience = years.getInt(position, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRadioGroup = (RadioGroup) v.findViewById(R.id.training_plan_radio_group_gender);
        mButtonMale = (RadioButton) v.findViewById(R.id.training_plan_radio_male);
        mButtonFemale = (RadioButton) v.findViewById(R.id.training_plan_radio_female);

        // A stored 1 checks male and any other positive value checks female. Null or 0 leaves both
        // buttons unchecked.
        if (mTrainingPlanModel.Options.Gender != null && mTrainingPlanModel.Options.Gender > 0) {
            boolean genderMale;
            genderMale = (mTrainingPlanModel.Options.Gender == 1);
            mButtonMale.setChecked(genderMale);
            mButtonFemale.setChecked(!genderMale);
        }
        // The listeners are registered after the prefill, so the setChecked calls above do not
        // pass through onCheckedChanged.
        mButtonMale.setOnCheckedChangeListener(this);
        mButtonFemale.setOnCheckedChangeListener(this);

        mAge = (EditText) v.findViewById(R.id.training_plan_age_number_picker);
        mWeight = (EditText) v.findViewById(R.id.training_plan_weight_number_picker);

        // Only positive stored values are shown. The text is set before the watchers are added, so
        // the prefill does not fire them.
        if (mTrainingPlanModel.Options.AgeInYears != null && mTrainingPlanModel.Options.AgeInYears > 0) {
            mAge.setText(Integer.toString(mTrainingPlanModel.Options.AgeInYears));
        }
        if (mTrainingPlanModel.Options.WeightInKg != null && mTrainingPlanModel.Options.WeightInKg > 0) {
            mWeight.setText(Integer.toString(mTrainingPlanModel.Options.WeightInKg));
        }

        mAge.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            // Every edit is parsed, and an empty field leaves the
                                            // last value in place. Deleting "35" one character at
                                            // a time stores 3, then keeps 3 once the field is
                                            // empty.
                                            if (!s.toString().isEmpty()) {
                                                try {
                                                    mTrainingPlanModel.Options.AgeInYears = Integer.parseInt(mAge.getText().toString());
                                                } catch (NumberFormatException e) {
                                                    // Text that does not fit an int keeps the previous value.
                                                }
                                            }
                                        }
                                    }
        );

        mWeight.addTextChangedListener(new TextWatcher() {
                                           @Override
                                           public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                           }

                                           @Override
                                           public void onTextChanged(CharSequence s, int start, int before, int count) {
                                           }

                                           @Override
                                           public void afterTextChanged(Editable s) {
                                               // Works like the age watcher: empty text keeps the
                                               // previous weight, and unparsable text is ignored.
                                               if (!s.toString().isEmpty()) {
                                                   try {
                                                       mTrainingPlanModel.Options.WeightInKg = Integer.parseInt(mWeight.getText().toString());
                                                   } catch (NumberFormatException e) {
                                                       // Text that does not fit an int keeps the previous value.
                                                   }
                                               }
                                           }
                                       }
        );

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_wizard_about));

        return v;
    }

    /**
     * This step fills in nothing, even when prefilling was requested.
     */
    @Override
    protected void prefillUserData() {
    }

    @Override
    protected String validateInput() {
        // Only the distance is checked; time, experience, gender, age and weight may still be null
        // when this returns null.
        String errorMessage = null;
        if (mTrainingPlanModel.Options.PreviousRaceDistanceInM == null) {
            errorMessage = getString(R.string.training_plan_your_goal_fields_verification);
        }
        return errorMessage;
    }

    @Override
    public void onTimeChanged(int hour, int minute, int second) {
        // The picker's own total in seconds is stored; a dialog restored after recreation is not
        // kept in mTimePickerDialog, so the arguments give the same total then.
        mTrainingPlanModel.Options.PreviousRaceTimeInS = mTimePickerDialog != null
                ? mTimePickerDialog.getTimePicker().getDuurInSecondes()
                : hour * 3600 + minute * 60 + second;
        // A total of zero shows the "not selected" text, as on creation. For example, 0 h 42 m 30
        // s stores 2550 and shows a formatted time.
        if (mTrainingPlanModel.Options.PreviousRaceTimeInS > 0) {
            mTimeText.setText(SecondsToDisplay.secondesToDisplay(mTrainingPlanModel.Options.PreviousRaceTimeInS, false));
        } else {
            mTimeText.setText(getString(R.string.training_plan_not_selected));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button writes; the callback for the button being unchecked is
        // ignored. Male stores 1 and female stores 2, matching how the prefill reads Gender.
        if (isChecked) {
            int buttonId = buttonView.getId();
            if (buttonId == R.id.training_plan_radio_male) {
                mTrainingPlanModel.Options.Gender = 1;
            } else if (buttonId == R.id.training_plan_radio_female) {
                mTrainingPlanModel.Options.Gender = 2;
            }
        }
    }
}
