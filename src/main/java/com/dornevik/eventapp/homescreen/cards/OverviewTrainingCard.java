/*
 * Shows a training tile that either presents the user's next training or offers to start a plan or
 * a run. setup inflates the layout and shows the loading layout at once. onLoad requests the
 * user's plan and, only if that plan has a name, chains a second request for the user's trainings,
 * whose result displayData turns into the date and title shown. Both requests go into one field so
 * that onDetachedFromWindow cancels whichever is in flight. onLoad needs a fragment attached to a
 * BaseActivity, whose references are kept for the click handlers.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingServiceApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.SchemaDetailsModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.util.DateUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class OverviewTrainingCard extends FrameLayout implements LoadTile {

    private LinearLayout mHasWorkoutLayout;
    private LinearLayout mHasNoWorkoutLayout;
    private LinearLayout mProgressLayout;
    private EventApp mApp;
    private BaseActivity mActivity;
    private TextView lblDateDayName;
    private TextView lblDateDayNumber;
    private TextView lblDescription;
    /**
     * Filled from the trainings response and read by displayData, which runs right after it is
     * set.
     */
    private List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> mInschrijvingen;

    private Call getMijnSchemaCall;

    public OverviewTrainingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTrainingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTrainingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        final View view = View.inflate(getContext(), R.layout.tile_training_plan, this);

        this.mHasWorkoutLayout = (LinearLayout)view.findViewById(R.id.tile_training_plan_has_workout_layout);
        this.mHasNoWorkoutLayout = (LinearLayout)view.findViewById(R.id.tile_training_plan_has_no_workout_layout);
        this.mProgressLayout = (LinearLayout)view.findViewById(R.id.tiletraining_plan_loading_layout);

        // Must come after mProgressLayout is looked up, since showLoadingUi uses it; the loading
        // layout stays visible until a callback hides it.
        this.showLoadingUi(true);

        lblDateDayName = (TextView) view.findViewById(R.id.training_plan_overview_date_dayname);
        lblDateDayNumber = (TextView) view.findViewById(R.id.training_plan_overview_date_daynumber);
        lblDescription = (TextView) view.findViewById(R.id.training_plan_overview_description);
    }

    @Override
    public void onLoad(final Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        mApp = (EventApp) fragment.getActivity().getApplication();
        mActivity = (BaseActivity)fragment.getActivity();

        this.getMijnSchemaCall = TrainingServiceApi.getMijnSchema(new ApiCallback<SchemaDetailsModel>() {
            @Override
            public void onSuccess(SchemaDetailsModel schema) {
                // A schema with a non-null name counts as an active plan: the workout layout is
                // shown and loading stays visible while loadTrainingen fetches the trainings.
                // Anything else shows the start choices and ends loading.
                if (schema != null && schema.Schema != null && schema.Schema.Naam != null) {
                    mHasWorkoutLayout.setVisibility(View.VISIBLE);
                    mHasNoWorkoutLayout.setVisibility(View.INVISIBLE);

                    loadTrainingen();
                }
                else {
                    mHasWorkoutLayout.setVisibility(View.INVISIBLE);
                    mHasNoWorkoutLayout.setVisibility(View.VISIBLE);

                    showLoadingUi(false);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed plan request only hides the loading layout; neither content layout is
                // switched, so both keep their visibility from the layout file.
                showLoadingUi(false);
            }
        });

        // Both start listeners use mActivity, set just above, and are attached again on each
        // onLoad.
        mHasNoWorkoutLayout.findViewById(R.id.tile_training_plan_start_plan_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent trainingplanIntent = new Intent(mActivity, TrainingPlanActivity.class);

                mActivity.startActivity(trainingplanIntent);
            }
        });

        mHasNoWorkoutLayout.findViewById(R.id.tile_training_plan_start_run_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(mActivity, WorkoutActivity.class);

                mActivity.startActivity(activityIntent);
            }
        });
    }

    private void loadTrainingen() {
        // The plan call's field is reused, replacing the finished plan request with this one, so
        // detaching cancels the trainings request too.
        this.getMijnSchemaCall = TrainingServiceApi.getMijnTrainingen(new ApiCallback<StatistiekenVoorGebruikerModel>() {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel trainingen) {
                mInschrijvingen = trainingen.Inschrijvingen;
                displayData();
            }

            // On failure the loading layout is hidden and the no-workout choices are shown.
            @Override
            public void onFailure(Throwable error) {
                mHasWorkoutLayout.setVisibility(View.INVISIBLE);
                mHasNoWorkoutLayout.setVisibility(View.VISIBLE);
                showLoadingUi(false);
            }
        });
    }

    private void displayData() {

        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting currentInschrijving = null;

        // Entries are taken in list order, those without a date are skipped, and the loop stops at
        // the first one for which DateUtil.isDayAfterToday returns true, so list order decides
        // which training is shown.
        for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting inschrijvingsamenvatting : mInschrijvingen) {
            if (inschrijvingsamenvatting.Date == null) continue;

            Date date = inschrijvingsamenvatting.Date;
            if (date == null)
            {
                Log.e("OverviewTrainingCard", "Error while parsing " + inschrijvingsamenvatting.Date.toString());
                continue;
            }

            if (DateUtil.isDayAfterToday(inschrijvingsamenvatting.Date)) {
                currentInschrijving = inschrijvingsamenvatting;
                break;
            }
        }

        this.showLoadingUi(false);

        // With no matching entry, the start choices are shown even though a plan exists.
        if (currentInschrijving == null) {
            mHasWorkoutLayout.setVisibility(View.INVISIBLE);
            mHasNoWorkoutLayout.setVisibility(View.VISIBLE);
        }
        else {
            Date d = currentInschrijving.Date;
            // Both labels use the locale from the app settings; a date falling on a Tuesday the
            // 5th gives "Tue" for EEE and "5" for d in an English locale.
            lblDateDayName.setText(new SimpleDateFormat("EEE", mApp.getSettings().getLocale()).format(d));
            lblDateDayNumber.setText(new SimpleDateFormat("d", mApp.getSettings().getLocale()).format(d));
            lblDescription.setText(currentInschrijving.Titel);

            // A final copy is needed because the anonymous listener can only capture final locals.
            final StatistiekenVoorGebruikerModel.InschrijvingSamenvatting finalCurrentInschrijving = currentInschrijving;

            mHasWorkoutLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mActivity, TrainingPlanActivity.class);

                    // The summary is posted as a sticky event before the activity starts; EventBus
                    // keeps the latest sticky event of its type, so a subscriber that registers
                    // later still receives it.
                    EventBus.getDefault().postSticky(finalCurrentInschrijving);
                    mActivity.startActivity(intent);
                }
            });
        }
    }

    private void showLoadingUi(boolean loading) {
        // INVISIBLE rather than GONE keeps the loading layout's space, as the content layouts do
        // too.
        mProgressLayout.setVisibility(loading ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getMijnSchemaCall != null)
            getMijnSchemaCall.cancel();
    }

}
