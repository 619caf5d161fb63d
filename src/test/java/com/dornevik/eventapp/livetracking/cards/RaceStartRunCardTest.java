/*
 * Checks the own detail's start button while the race is live. A goal of 42000 m in 12600 s is
 * saved as the race goal card would keep it. Pressing start must open the workout activity, and
 * the app's run data must then hold the same distance, time and goal value.
 */
package com.dornevik.eventapp.livetracking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.fragments.workout.setuprun.TargetSettingsHelper;

import org.junit.Test;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.projectx.events.R;

public class RaceStartRunCardTest extends OwnBibCardsTestBase {

    /**
     * Own detail → "Start run" while the race is live: the workout screen opens with the kept race
     * goal (42 km in 3:30:00) as its target.
     */
    @Test
    public void startRunOpensTheWorkoutWithTheRaceGoal() throws Exception {
        MainActivity activity = claimAndOpenOwnDetail("85", 1978, 10, 15);
        Inschrijving goal = new Inschrijving();   // what the race goal card keeps
        goal.AfstandInMeters = 42000;
        goal.StreeftijdInSecondes = 12600;
        goal.setDoel(0);
        TargetSettingsHelper.saveTargetSetting(activity, goal);

        // The button is expected to be enabled while the race is live, which the assert checks
        // before the click.
        View start = current(activity).getView().findViewById(R.id.timing_card_race_start_button);
        assertTrue(start.isEnabled());
        start.performClick();

        // The started intent is read from the application's shadow and must name the workout
        // activity.
        Intent workout = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WorkoutActivity.class.getName(), workout.getComponent().getClassName());
        // The target is read from the app's run data, not from the intent, and must match the
        // saved goal field for field.
        Inschrijving target = EventApp.getApp().getRunData().getInschrijving();
        assertEquals(42000, target.AfstandInMeters);
        assertEquals(12600, target.StreeftijdInSecondes);
        assertEquals(0, target.getDoel());
    }
}
