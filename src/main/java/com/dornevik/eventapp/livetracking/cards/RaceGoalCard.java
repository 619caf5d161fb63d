/*
 * Builds a tappable card that shows the user's race time goal. Tapping it opens the target dialog
 * for this registration and race. The dialog's callbacks record in LiveTrackingSettings whether a
 * target is set, then refresh the card text. The goal time is read from TargetSettingsHelper with
 * key 2 and shown via secondesToDisplay.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.fragments.workout.setuprun.TargetSettingsHelper;
import com.dornevik.eventapp.fragments.workout.setuprun.WorkoutSetTargetDialogFragment;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.projectx.events.R;

public class RaceGoalCard extends FrameLayout {
    /**
     * The activity is kept because showing the dialog needs its support fragment manager.
     */
    private final BaseActivity mActivity;
    private final Registration mRegistration;
    private final EventRacesModel.EventRaceSummary mRace;

    private TextView raceGoalText;
    private TextView label;

    public RaceGoalCard(final BaseActivity activity, final Registration registration, final EventRacesModel.EventRaceSummary currentRace) {
        super(activity);
        mActivity = activity;
        mRegistration = registration;
        mRace = currentRace;

        // The layout is inflated before the two views are looked up and before setTargetText uses
        // them.
        inflate(mActivity, R.layout.timing__card_race_goal, this);

        raceGoalText = findViewById(R.id.participant_detail_card_race_goal_goal);
        label = (TextView) findViewById(R.id.participant_detail_card_race_goal_label);

        // The initial text follows the stored target flag, so a goal set earlier shows at once.
        setTargetText();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WorkoutSetTargetDialogFragment f = WorkoutSetTargetDialogFragment.newInstance(activity, 0, mRegistration, mRace);
                f.setTargetListener(new WorkoutSetTargetDialogFragment.TargetDialogListener() {
                    @Override
                    public void onTargetSet() {
                        // The flag is written before the refresh, because setTargetText reads it
                        // to choose which text to show.
                        LiveTrackingSettings.setTargetSet(getContext(), true);
                        setTargetText();
                    }

                    @Override
                    public void onTargetDropped() {
                        LiveTrackingSettings.setTargetSet(getContext(), false);
                        setNoTargetText();
                    }
                });
                f.show(mActivity.getSupportFragmentManager(), "timeAndSpeed");
            }
        });

    }

    private void setTargetText() {
        if (LiveTrackingSettings.getTargetSet(getContext())) {
            // The float target is cast to long, which drops any fraction of a second.
            raceGoalText.setText(RunDataFormatter.secondesToDisplay((long) TargetSettingsHelper.getTargetSetting(getContext(), 2), false));
            raceGoalText.setTextColor(getResources().getColor(nl.sybelix.common.R.color.text_primary_dark));
            label.setText(getResources().getString(R.string.event_timing_card_race_goal_change));
        } else {
            setNoTargetText();
        }
    }

    /**
     * Used when the flag is false and when the target is dropped; it shows the no-goal text in the
     * secondary colour with the "set goal" label.
     */
    private void setNoTargetText() {
        raceGoalText.setText(getResources().getString(R.string.event_timing_card_race_goal_no_goal));
        raceGoalText.setTextColor(getResources().getColor(nl.sybelix.common.R.color.text_secondary_dark));
        label.setText(getResources().getString(R.string.event_timing_card_race_goal_set_goal));
    }
}
