/*
 * Builds a card whose start button launches WorkoutActivity. The button's enabled state and
 * colour, and whether the explanation is shown, each follow isLiveTrackingAvailableNow. That check
 * is made separately for each of these three at construction, and none of them is updated
 * afterwards. On click, the stored target time, distance and speed are copied into the app's
 * registration run data, provided time and distance are both non-zero.
 */
package com.dornevik.eventapp.livetracking.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.fragments.workout.setuprun.TargetSettingsHelper;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.projectx.events.R;

public class RaceStartRunCard extends FrameLayout {
    private final Context mContext;
    private final EventApp mApp;

    public RaceStartRunCard(final EventApp app, final Context context) {
        super(context);
        mContext = context;
        mApp = app;
        inflate(mContext, R.layout.timing_card_race_start_run, this);
        Button startButton = (Button) findViewById(R.id.timing_card_race_start_button);
        // Availability is read only here in the constructor, so the button does not change if
        // availability changes while the card is shown.
        startButton.setEnabled(mApp.getLiveTrackingManager().isLiveTrackingAvailableNow());

        int colorID = mApp.getLiveTrackingManager().isLiveTrackingAvailableNow() ? getResources().getColor(R.color.brand_background_dark) : getResources().getColor(nl.jalnedex.core.R.color.sportHiveGrey);
        startButton.setBackgroundColor(colorID);

        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //overwrite settings with pace settings
                final float finalTime = TargetSettingsHelper.getTargetSetting(mContext, 2);
                final float finalDistance = TargetSettingsHelper.getTargetSetting(mContext, 1);
                final float finalSpeed = TargetSettingsHelper.getTargetSetting(mContext, 3);

                // When either the time or the distance is zero, the existing registration is left
                // as it is and the workout starts anyway.
                if (finalTime != 0 && finalDistance != 0) {
                    Inschrijving inschrijving = mApp.getRunData().getInschrijving();
                    // When the run data has no registration yet, a new one is created to carry the
                    // targets.
                    if (inschrijving == null) {
                        inschrijving = new Inschrijving();
                    }

                    // The float settings are cast to int, which truncates them; for example,
                    // 3599.9 seconds becomes 3599.
                    inschrijving.StreeftijdInSecondes = (int) finalTime;
                    inschrijving.AfstandInMeters = (int) finalDistance;
                    inschrijving.DoelSnelheid = finalSpeed;
                    inschrijving.setDoel(0);
                    mApp.getRunData().setInschrijving(inschrijving);
                }

                Intent startWorkOut = new Intent(mContext, WorkoutActivity.class);
                mContext.startActivity(startWorkOut);
            }
        });

        View explanation = findViewById(R.id.timing_card_race_explanation_text);
        // The explanation is shown exactly when the button is disabled, by the same availability
        // check.
        explanation.setVisibility(mApp.getLiveTrackingManager().isLiveTrackingAvailableNow() ? GONE : VISIBLE);
    }
}
