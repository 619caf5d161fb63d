/*
 * Shows the details of one training plan summary passed in through setTrainingPlan, lets the user
 * pick a start date and a number of workouts per week, and saves a new plan with those choices.
 * setTrainingPlan has to be called before the view is built, because onCreateView fills the
 * labels, header image and spinner selection from the summary. onResume creates the
 * TrainingPlanOptions object that the spinner listener, the date picker and the save call all
 * share. Pressing start first asks mAppConfig whether a plan may be started, and an OK answer runs
 * startNewTrainingPlan. A PurchaseCompleteEvent from the EventBus can also trigger that save, and
 * while it runs the progress view replaces the summary, the button is disabled and canGoBack
 * returns false.
 */
package com.sybelix.trainingplans.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.adapters.WizardPlanSpinnerAdapter;
import com.sybelix.trainingplans.api.TrainingServiceApi;
import com.sybelix.trainingplans.interfaces.PurchaseCompleteEvent;
import com.sybelix.trainingplans.interfaces.TrainingPlanHost;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.SchemaModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;
import nl.sybelix.common.util.ArrayUtil;
import nl.sybelix.common.util.MathUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StartTrainingPlanDetailFragment extends BaseFragment {
    private SchemaModel.SchemaSamenvatting mSchemaSamenvatting;
    private TextView mSummary;
    private TextView mTextStartDate;
    private Spinner mFrequencySpinner;
    private LinearLayout mProgressbar;
    private TrainingPlanOptions mTrainingplanOptions;
    private Button mStartButton;
    /**
     * Set to true when a save starts and back to false in both save callbacks; canGoBack returns
     * its inverse.
     */
    private boolean mIsBusyWithRequest;

    @Override
    public String getActionBarTitle() {
        // Uses the generic title until a summary is set; after that it shows the display distance
        // and level joined by a dash.
        return mSchemaSamenvatting == null
                ? getString(R.string.training_plans)
                : mSchemaSamenvatting.AfstandForDisplay + " - " + mSchemaSamenvatting.NiveauForDisplay;
    }

    @Override
    public int getActionBarConfig() {
        return 1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so onEvent receives purchase events only
        // while the fragment is started; the unregister in onStop keeps the default bus from
        // holding a stopped fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.training_plan_detail_fragment, null);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_training_plan_details));

        ImageView detailImage = (ImageView) v.findViewById(R.id.training_plan_detail_image);
        // Default header image, which is replaced below by a level-specific image when the
        // summary's Niveau is 1 to 4.
        Picasso.with(getActivity()).load(R.drawable.plan_basic).fit().centerCrop().into(detailImage);

        final TextView mainShort = (TextView) v.findViewById(R.id.training_plan_detail_short_title);
        final TextView weeks = (TextView) v.findViewById(R.id.training_plan_detail_weeks);
        final TextView workouts = (TextView) v.findViewById(R.id.training_plan_detail_workouts);
        final TextView price = (TextView) v.findViewById(R.id.training_plan_detail_price);
        LinearLayout startDateClick = (LinearLayout) v.findViewById(R.id.training_plan_detail_start_date_for_click);
        LinearLayout frequencyClick = (LinearLayout) v.findViewById(R.id.training_plan_detail_frequency_for_click);
        mSummary = (TextView) v.findViewById(R.id.training_plan_detail_summary);
        mTextStartDate = (TextView) v.findViewById(R.id.training_plan_detail_start_date);
        mStartButton = (Button) v.findViewById(R.id.training_plan_detail_select_plan_button);
        mProgressbar = (LinearLayout) v.findViewById(R.id.training_plan_detail_progress_container);

        mFrequencySpinner = (Spinner) v.findViewById(R.id.training_plan_detail_frequency_spinner);
        mFrequencySpinner.setAdapter(new WizardPlanSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.training_plan_times_per_week), getResources().getIntArray(R.array.training_plan_times_per_week)));

        // These values line up with the spinner positions: onItemSelected turns a position into a
        // value, and the preselection below turns a value back into a position.
        final int[] workoutsPerWeek = getResources().getIntArray(R.array.training_plan_times_per_week_ints);

        if (mSchemaSamenvatting != null) {
            if (null != mSchemaSamenvatting.AfstandInM) {
                // Divided as a float and then rounded, so 21097 m becomes 21 and shows as "21K".
                mainShort.setText(MathUtils.round(mSchemaSamenvatting.AfstandInM.intValue() / 1000f) + "K");
            }

            weeks.setText(mSchemaSamenvatting.AmountOfWeeks + " " + getString(R.string.training_plan_unit_weeks));

            // Skips the label when there are zero weeks, to avoid dividing by zero; integer
            // division truncates, so 50 workouts over 12 weeks shows 4 per week.
            if (mSchemaSamenvatting.AmountOfWeeks != 0) {
                workouts.setText((mSchemaSamenvatting.AmountOfWorkouts / mSchemaSamenvatting.AmountOfWeeks) + " " + getString(R.string.training_plan_per_week));
            }

            // Plus users see AfstandForDisplay in the price field; everyone else sees the fixed
            // price text.
            price.setText(mAppConfig.userHasPlus() ? mSchemaSamenvatting.AfstandForDisplay : "€3,33");

            mSummary.setText(mSchemaSamenvatting.Omschrijving);

            //Aesthetics
            if (mSchemaSamenvatting.Niveau == 1) {
                Picasso.with(mContext).load(R.drawable.plan_beginner).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            } else if (mSchemaSamenvatting.Niveau == 2) {
                Picasso.with(mContext).load(R.drawable.plan_basic).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            } else if (mSchemaSamenvatting.Niveau == 3) {
                Picasso.with(mContext).load(R.drawable.plan_intermediate).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            } else if (mSchemaSamenvatting.Niveau == 4) {
                Picasso.with(mContext).load(R.drawable.plan_advanced).fit().centerCrop().into((ImageView) v.findViewById(R.id.training_plan_detail_image));
            }

            // Preselects the spinner position whose value equals the truncated weekly count, so 36
            // workouts over 12 weeks gives 3 and selects the entry holding 3.
            if (mSchemaSamenvatting.AmountOfWeeks != 0 && mSchemaSamenvatting.AmountOfWorkouts != 0) {
                int frequency = mSchemaSamenvatting.AmountOfWorkouts / mSchemaSamenvatting.AmountOfWeeks;
                List<Integer> list = ArrayUtil.toIntegerList(workoutsPerWeek);
                mFrequencySpinner.setSelection(list.indexOf(frequency));
            } else {
                // With zero weeks or zero workouts, the first entry is selected.
                mFrequencySpinner.setSelection(0);
            }
        }

        mFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Writes straight into the shared options object, which must already exist;
                // onResume creates it.
                mTrainingplanOptions.WorkoutsPerWeek = workoutsPerWeek[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startDateClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(mContext, R.style.TrainingPlans_DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Time time = new Time();
                        // Time.set takes the zero-based month that DatePicker delivers and sets
                        // the clock to midnight, so the stored Date is midnight of the chosen day
                        // in the device time zone.
                        time.set(dayOfMonth, monthOfYear, year);
                        Date dateToSet = new Date(time.toMillis(false));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The label shows year-month-day only, while the options keep the full
                        // Date that the save sends.
                        mTextStartDate.setText(dateFormat.format(dateToSet));
                        mTrainingplanOptions.StartDate = dateToSet;
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        frequencyClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the frequency row opens the spinner's dropdown, just as
                // tapping the spinner itself would.
                mFrequencySpinner.performClick();
            }
        });

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save starts only when the check answers with IsOk true; a false answer or a
                // failure does nothing here.
                mAppConfig.canStartTrainingPlan(0, (AppCompatActivity) getActivity(), new ApiCallback<GenericModel>() {
                    @Override
                    public void onSuccess(GenericModel genericModel) {
                        if (genericModel.IsOk) {
                            startNewTrainingPlan();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
            }
        });

        return v;
    }

    private void startNewTrainingPlan() {
        // Disabling the button through showProgress before the request stops a second tap from
        // sending another save.
        showProgress(true);
        mIsBusyWithRequest = true;
        TrainingServiceApi.save(mTrainingplanOptions, new ApiCallback<TrainingPlanModel>() {
            @Override
            public void onSuccess(TrainingPlanModel trainingPlanModel) {
                mIsBusyWithRequest = false;
                // getActivity returns null once the fragment is detached, and then nothing is
                // shown; the busy flag is still cleared above.
                TrainingPlanHost host = (TrainingPlanHost) getActivity();
                if (null != host) {
                    if (trainingPlanModel.IsOk) {
                        TrainingPlanOverviewFragment fragment = new TrainingPlanOverviewFragment();
                        fragment.setFollowingNewTrainingSchemaSamenvatting(mSchemaSamenvatting);
                        // Clears the host's back stack and then swaps in the overview fragment,
                        // which is given the same summary to follow.
                        host.clearBackStack();
                        mFragmentListener.replaceFragment(R.id.container, fragment, R.anim.fragment_slide_in_from_right, R.anim.fragment_slide_out_from_left, R.anim.fragment_slide_in_from_left, R.anim.fragment_slide_out_right, false);
                        showProgress(false);
                    } else {
                        showProgress(false);
                        // When the server refuses the save, its message is shown both in the
                        // summary text and in an error dialog.
                        mSummary.setVisibility(View.VISIBLE);
                        mSummary.setText(trainingPlanModel.Message);

                        DialogHelpers.showFoutMelding(getActivity(), getString(R.string.error), trainingPlanModel.Message);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                mIsBusyWithRequest = false;
                if (null != getActivity()) {
                    // After the error dialog, StartTrainingPlanSelectedDialog is opened for the
                    // same summary.
                    DialogHelpers.showFoutMelding(getActivity(), getString(R.string.training_plan_error_saving_plan_title), getString(R.string.activity_save_error_saving_plan_message));
                    StartTrainingPlanSelectedDialog dialog = new StartTrainingPlanSelectedDialog();
                    dialog.setSchemaSamenvatting(mSchemaSamenvatting);
                    dialog.show(getActivity().getSupportFragmentManager(), null);
                    showProgress(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTrainingplanOptions == null) {
            // Created only once, so a chosen date and frequency survive later resumes; without a
            // summary, the options get no plan id.
            mTrainingplanOptions = mSchemaSamenvatting == null ? new TrainingPlanOptions() : new TrainingPlanOptions(mSchemaSamenvatting.Id);
        }
    }

    /**
     * Must be called before onCreateView and onResume, or neither the labels nor the options will
     * reflect this summary.
     */
    public void setTrainingPlan(SchemaModel.SchemaSamenvatting samenvatting) {
        mSchemaSamenvatting = samenvatting;
    }

    private void showProgress(boolean isRunning) {
        // The progress view and the summary swap visibility, so the summary is hidden while a
        // request runs and shown again afterwards.
        mProgressbar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mSummary.setVisibility(isRunning ? View.GONE : View.VISIBLE);
        mStartButton.setEnabled(!isRunning);
    }

    @Subscribe
    public void onEvent(PurchaseCompleteEvent event) {
        // A successful purchase starts the save directly, without the canStartTrainingPlan check
        // that the start button goes through.
        if (event.isOk) {
            startNewTrainingPlan();
        } else {
            DialogHelpers.showFoutMelding(mContext, "Fout", "Er ging iets fout tijdens de aankoop. Er is geen geld afgeschreven, probeer het later nog eens.");
        }
    }

    /**
     * Returns false while a save is in flight, so the caller can block back navigation until one
     * of the save callbacks clears the busy flag.
     */
    public boolean canGoBack() {
        return !mIsBusyWithRequest;
    }
}
