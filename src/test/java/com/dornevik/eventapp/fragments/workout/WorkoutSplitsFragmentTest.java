/*
 * Tests the workout screen's split choices from the setup tab through to the splits table and the
 * audio coach. Setup and teardown both reset the process state, and setup also logs in, so no
 * workout settings carry over between tests. The first test turns on the audio coach and
 * one-minute splits, feeds simulated GPS before and after Start, then checks the split rows and
 * the announced clip sequences. The second picks ten-minute splits, closes the activity, and
 * checks that the next workout's interval calculator and splits header use that choice.
 */
package com.dornevik.eventapp.fragments.workout;

import static com.dornevik.eventapp.WorkoutTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.WorkoutTestSupport;
import com.dornevik.eventapp.WorkoutTestSupport.Gps;
import com.dornevik.eventapp.activities.WorkoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.projectx.events.R;

/**
 * Robolectric loads the core activity package, which holds IntervalCalculator, through its
 * instrumenting class loader.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class WorkoutSplitsFragmentTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        WorkoutTestSupport.freshProcess();
        WorkoutTestSupport.login();
    }

    /** Leaves no workout state behind for the tests that share this sandbox. */
    @After
    public void tearDown() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    // Sends a full down and up touch pair, 50 ms apart at (5, 5), through dispatchTouchEvent, so
    // the view's own touch handling decides what the tap does.
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void theSplitsTableFillsAndEachSplitIsAnnounced() throws Exception {
        Gps gps = new Gps();
        WorkoutActivity activity = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Before any workout the splits tab shows only the empty label.
        assertTrue(root.findViewById(R.id.lblEmpty).getVisibility() == View.VISIBLE);

        // Setup tab: the audio coach on (the event app has it off at first), splits every minute
        activity.findViewById(R.id.workout_select_target_audiocoaching_container).performClick();
        assertTrue(WorkoutTestSupport.app().getSettings().enableAudioCoach());
        tap(activity.findViewById(R.id.workout_select_target_split_minute));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1min", WorkoutTestSupport.app().getSettings().getAudioCoachInterval());

        // Back to the splits tab (a swipe: without drawing, a smooth scroll never moves here)
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The first GPS run comes before Start; the run after Start covers the 130 seconds that
        // end the last row at 02:10.
        gps.run(3, 1);
        activity.findViewById(R.id.btnStart).performClick();
        gps.run(130, 3.6);

        // Two finished minutes and the open one
        RecyclerView table = (RecyclerView) activity.findViewById(R.id.activitySplitTable);
        // Each row reads the split's end time, its distance and its pace.
        assertEquals(3, table.getAdapter().getItemCount());
        assertTrue(root.findViewById(R.id.pnlHeader).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.lblEmpty).getVisibility());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            rows.add(text(row, R.id.primary) + " " + text(row, R.id.secondary) + " " + text(row, R.id.speed).trim());
        }
        assertEquals("Time", text(root, R.id.primary));
        assertEquals("[01:00 0.22 km 04:36 min/km, 02:00 0.22 km 04:38 min/km, 02:10 0.03 km 04:33 min/km]", rows.toString());

        // The coach announced both minutes in the event's voice: time, distance so far, speed
        waitFor(() -> WorkoutTestSupport.announcements().size() >= 2);
        List<String> said = WorkoutTestSupport.announcements();
        assertEquals(said.toString(), 2, said.size());
        // Each announcement is the list of audio clips played for it, and the first clip names the
        // split's minute.
        assertTrue(said.get(0), said.get(0).startsWith("audiocoaching/emma/tijd_minuten_1.mp3, "));
        assertTrue(said.get(1), said.get(1).startsWith("audiocoaching/emma/getal_2.mp3, audiocoaching/emma/tijd_minuten.mp3, "));
        // The combiner logs no missing file, so every clip the coach asked for was found.
        assertTrue(ShadowLog.getLogsForTag("Mp3Combiner").stream().noneMatch(l -> l.msg.startsWith("FILE NOT FOUND")));
    }

    @Test
    public void theChosenSplitIsWhatTheNextWorkoutUses() throws Exception {
        WorkoutActivity first = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        tap(first.findViewById(R.id.workout_select_target_split_10_minutes));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10min", WorkoutTestSupport.app().getSettings().getAudioCoachInterval());
        // Finishing the first workout screen means the next one is built from the saved settings
        // alone.
        first.finish();

        WorkoutActivity next = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        IntervalCalculator calculator = WorkoutTestSupport.app().getRunData().getIntervalCalculator();
        assertEquals(IntervalCalculator.TYPE_TIME, calculator.getIntervalType());
        // Ten-minute splits become a time interval of 600 seconds, 10 times 60.
        assertEquals(600f, calculator.getIntervalValue(), 0f);
        assertEquals("Time", text(next.getWindow().getDecorView(), R.id.primary));
        View tenMinutes = next.findViewById(R.id.workout_select_target_split_10_minutes);
        // The chosen option shows its checkmark again in the new activity.
        assertEquals(View.VISIBLE, ((View) tenMinutes.getParent()).findViewById(R.id.checkmark).getVisibility());
    }
}
