/*
 * Sets a race goal from the runner's own detail. After bib 85 is claimed, the goal card shows its
 * no-goal text. Clicking the card opens the target dialog in race mode, whose time wheels are
 * turned to 3:30:00 before done is pressed. The card must then show the goal and the change label,
 * the target settings must hold 12600 s and 42000 m, and no activity may have been started.
 */
package com.dornevik.eventapp.livetracking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.fragments.workout.setuprun.TargetSettingsHelper;
import com.dornevik.eventapp.fragments.workout.setuprun.WorkoutSetTargetDialogFragment;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;

import org.junit.Test;

import nl.jalnedex.projectx.events.R;

public class RaceGoalCardTest extends OwnBibCardsTestBase {

    /**
     * Own detail → race goal card: the target dialog opens in race mode (time only, titled for the
     * marathon), 3:30:00 is kept as the goal over the race distance and the card shows it.
     */
    @Test
    public void raceGoalIsSetAndKept() throws Exception {
        MainActivity activity = claimAndOpenOwnDetail("85", 1978, 10, 15);
        View detail = current(activity).getView();
        ViewGroup goalCard = detail.findViewById(R.id.participant_activity_card_race_goal_container);
        assertEquals(activity.getString(R.string.event_timing_card_race_goal_no_goal), text(goalCard, R.id.participant_detail_card_race_goal_goal));

        goalCard.getChildAt(0).performClick();
        // Idling the main looper lets the dialog's fragment transaction run before the dialog is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        WorkoutSetTargetDialogFragment dialog = (WorkoutSetTargetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timeAndSpeed");
        View form = dialog.getView();
        assertTrue(text(form, R.id.workout_set_target_fragment_title).contains("Marathon"));
        // In race mode the dialog asks for a time only, so the distance panel is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.panelAfstand).getVisibility());
        turn(form.findViewById(R.id.workout_set_time_hours), 3);
        turn(form.findViewById(R.id.workout_set_time_minutes), 30);
        turn(form.findViewById(R.id.workout_set_time_seconds), 0);
        Button done = form.findViewById(R.id.workout_set_target_dialog_buttons_go);
        done.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After done, the dialog must be gone from the fragment manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("timeAndSpeed"));
        assertEquals("03:30:00", text(goalCard, R.id.participant_detail_card_race_goal_goal));
        assertEquals(activity.getString(R.string.event_timing_card_race_goal_change), text(goalCard, R.id.participant_detail_card_race_goal_label));
        assertTrue(LiveTrackingSettings.getTargetSet(activity));
        // 3 h 30 min is 3 × 3600 + 30 × 60 = 12600 s, kept under setting 2; setting 1 holds the
        // 42000 m distance.
        assertEquals(12600f, TargetSettingsHelper.getTargetSetting(activity, 2), 0f);
        assertEquals(42000f, TargetSettingsHelper.getTargetSetting(activity, 1), 0f);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * NumberPicker.setValue does not notify its change listener, so the change is passed to the
     * listener by hand, with the old and new values, as a user's turn would be.
     */
    private static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
