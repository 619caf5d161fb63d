/*
 * Drives WorkoutActivity under Robolectric to check how a target chosen in
 * WorkoutSetTargetDialogFragment reaches the run data, the stats tab and the setup list. Each test
 * begins and ends with WorkoutTestSupport.freshProcess, and the test body calls open() before
 * anything else. chooseTarget or shownDialog then find the dialog, and go() presses Go and feeds
 * the resulting single-top intent back into the same activity. Gps runs placed around the Start
 * click move the distance countdown on far enough to reach the target.
 */
package com.dornevik.eventapp.fragments.workout.setuprun;

import static com.dornevik.eventapp.WorkoutTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.WorkoutTestSupport;
import com.dornevik.eventapp.WorkoutTestSupport.Gps;
import com.dornevik.eventapp.activities.WorkoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.ui.NumberPicker;

/**
 * Has Robolectric instrument the nl.jalnedex.core.activity package, whose Inschrijving the tests
 * read back from the run data.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class WorkoutSetTargetDialogFragmentTest extends AppTestBase {
    // Kept beside the activity so go() can pause it, hand it a new intent and resume the same
    // instance.
    private ActivityController<WorkoutActivity> controller;
    private WorkoutActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets before logging in, so no target set by an earlier test is in the run data when a
        // test starts.
        WorkoutTestSupport.freshProcess();
        WorkoutTestSupport.login();
    }

    /** Leaves no workout state behind for the tests that share this sandbox. */
    @After
    public void tearDown() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    // setup() takes the activity through create, start and resume, so its fragments exist once
    // this returns; every helper below needs open() to have run first.
    private void open() {
        controller = Robolectric.buildActivity(WorkoutActivity.class).setup();
        activity = controller.get();
    }

    /** Taps a row of the setup tab's target list; returns the dialog it opens. */
    private WorkoutSetTargetDialogFragment chooseTarget(String name) {
        // The last WorkoutSetupWorkoutFragment found wins; if there is none, setup stays null and
        // the next line throws.
        WorkoutSetupWorkoutFragment setup = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutSetupWorkoutFragment) setup = (WorkoutSetupWorkoutFragment) f;
        }
        ListView list = setup.getListView();
        // getView with a null convertView builds a detached row per position only to read its
        // label; a match is clicked with its position as both position and id, and a repeated name
        // would be clicked again.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.target_list_textview).equals(name)) list.performItemClick(row, i, i);
        }
        // Runs the pending fragment transaction that shows the dialog, so the search below can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutSetTargetDialogFragment) return (WorkoutSetTargetDialogFragment) f;
        }
        throw new AssertionError("no target dialog");
    }

    /** Go: the dialog asks for the workout screen on top, which the system hands to this one. */
    private void go(WorkoutSetTargetDialogFragment dialog) {
        // Robolectric only records the started intent, so the test checks it is WorkoutActivity
        // with FLAG_ACTIVITY_SINGLE_TOP and then delivers it itself through pause, newIntent and
        // resume. If nothing was started, next is null and this step throws.
        dialog.getView().findViewById(R.id.workout_set_target_dialog_buttons_go).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkoutActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.pause().newIntent(next).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDistanceTargetCountsDownAndIsAnnounced() throws Exception {
        Gps gps = new Gps();
        open();
        View root = activity.getWindow().getDecorView();
        // Tapped on the setup screen before any target is set; the test's last checks read the
        // announcements and the Mp3Combiner log.
        activity.findViewById(R.id.workout_select_target_audiocoaching_container).performClick();

        WorkoutSetTargetDialogFragment dialog = chooseTarget("Distance");
        View panel = dialog.getView();
        // A distance target shows panelAfstand and hides panelTijd.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.panelAfstand).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.panelTijd).getVisibility());
        ((NumberPicker) panel.findViewById(R.id.txtAfstand)).getTextEditor().setText("0.5");
        go(dialog);

        Inschrijving target = WorkoutTestSupport.app().getRunData().getInschrijving();
        // The getDoel number 1 is also the key under which TargetSettingsHelper returns the
        // entered value, 500f.
        assertEquals(1, target.getDoel());
        assertEquals(500, target.AfstandInMeters);
        assertEquals(500f, TargetSettingsHelper.getTargetSetting(activity, 1), 0f);

        // The stats tab shows the countdown instead of the chart
        assertEquals(View.VISIBLE, root.findViewById(R.id.target_container).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.workout_stats_fragment_barchart).getVisibility());
        assertEquals("Distance target", text(root, R.id.workout_target_simple_title));
        assertEquals("0.5 km", text(root, R.id.workout_target_simple_actual_target));
        assertEquals("0.5 km", text(root, R.id.workout_target_simple_remaining));

        // After the run that follows Start, remaining and completed are both 0.25 km, together the
        // 0.5 km target; the next run passes it and the title switches to "Done!".
        gps.run(3, 1);
        activity.findViewById(R.id.btnStart).performClick();
        gps.run(70, 3.6);
        assertEquals("0.25 km", text(root, R.id.workout_target_simple_remaining));
        assertEquals("0.25 km", text(root, R.id.workout_target_simple_completed));

        gps.run(75, 3.6);
        assertEquals("Done!", text(root, R.id.workout_target_simple_actual_target));
        // Polled because the announcement appears asynchronously; each entry is its audio paths
        // joined with ", ". The log check requires that no Mp3Combiner line starts with FILE NOT
        // FOUND.
        waitFor(() -> WorkoutTestSupport.announcements().contains("audiocoaching/emma/doel_gehaald.mp3, "));
        assertTrue(ShadowLog.getLogsForTag("Mp3Combiner").stream().noneMatch(l -> l.msg.startsWith("FILE NOT FOUND")));
    }

    /** A heart-rate target taken as offered keeps the checked zone: the third, with nothing stored. */
    @Test
    public void aHeartRateTargetKeepsTheOfferedZone() throws Exception {
        // Go is pressed on the dialog as it opens, with no value changed, so the run data holds
        // what the dialog offers.
        open();
        go(chooseTarget("HeartRate"));
        Inschrijving target = WorkoutTestSupport.app().getRunData().getInschrijving();
        assertEquals(6, target.getDoel());
        assertEquals(3, target.DoelHartslagZone);
    }

    // Only an added dialog counts here, so a dialog fragment that is no longer attached is
    // skipped.
    private WorkoutSetTargetDialogFragment shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkoutSetTargetDialogFragment && f.isAdded()) return (WorkoutSetTargetDialogFragment) f;
        }
        throw new AssertionError("no target dialog");
    }

    /** The setup tab's row for a target, as shown (scrolled to: the list shows few rows at once). */
    private View shownRow(String name) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof WorkoutSetupWorkoutFragment)) continue;
            ListView list = ((WorkoutSetupWorkoutFragment) f).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Matches on the adapter item's getName instead of building a view. setSelection
                // scrolls the row into the few shown, idleFor lets the list lay out, and the child
                // index is position minus first visible, e.g. item 5 with row 3 first gives child
                // 2.
                if (!name.equals(((WorkoutSetupWorkoutFragment.targetViewProperties) list.getAdapter().getItem(i)).getName())) continue;
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                assertEquals(name, text(row, R.id.target_list_textview));
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void aTargetSetFromAStatTileIsMarkedInTheSetupListAndCanBeDropped() throws Exception {
        open();
        View root = activity.getWindow().getDecorView();
        // The speed tile on the stats tab opens the same dialog with panelSnelheid shown; Drop is
        // INVISIBLE while no target is set.
        activity.findViewById(R.id.workout_stats_fragment_speed_container).performClick();
        WorkoutSetTargetDialogFragment dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.panelSnelheid).getVisibility());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.panelAfstand).getVisibility());
        assertEquals(View.INVISIBLE, dialog.getView().findViewById(R.id.workout_set_target_dialog_buttons_drop).getVisibility());
        ((NumberPicker) dialog.getView().findViewById(R.id.txtSnelheid)).getTextEditor().setText("12");
        go(dialog);

        Inschrijving target = WorkoutTestSupport.app().getRunData().getInschrijving();
        // getDoel is 3 for speed, the same key read from TargetSettingsHelper at the end.
        assertEquals(3, target.getDoel());
        assertEquals(12f, target.DoelSnelheid, 0f);
        assertEquals("Speed target", text(root, R.id.workout_target_advanced_title));
        // Only the row of the active target shows its selected indicator.
        assertEquals(View.VISIBLE, shownRow("Speed").findViewById(R.id.workout_select_target_list_item_selected_indicator).getVisibility());
        assertEquals(View.INVISIBLE, shownRow("Distance").findViewById(R.id.workout_select_target_list_item_selected_indicator).getVisibility());

        // The same target from the setup list: offered with its value, and Drop clears it
        dialog = chooseTarget("Speed");
        assertEquals("12", ((NumberPicker) dialog.getView().findViewById(R.id.txtSnelheid)).getTextEditor().getText().toString());
        View drop = dialog.getView().findViewById(R.id.workout_set_target_dialog_buttons_drop);
        assertEquals(View.VISIBLE, drop.getVisibility());
        drop.performClick();
        // Two seconds of looper time let the work started by Drop finish before the run data and
        // views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(WorkoutTestSupport.app().getRunData().hasInschrijving());
        assertEquals(View.INVISIBLE, shownRow("Speed").findViewById(R.id.workout_select_target_list_item_selected_indicator).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.target_container).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.workout_stats_fragment_barchart).getVisibility());
        // Drop clears the run's target but TargetSettingsHelper still returns 12f under key 3.
        assertEquals(12f, TargetSettingsHelper.getTargetSetting(activity, 3), 0f);
    }
}
