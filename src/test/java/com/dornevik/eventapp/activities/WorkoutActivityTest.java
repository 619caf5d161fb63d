package com.dornevik.eventapp.activities;

import static com.dornevik.eventapp.WorkoutTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.WorkoutTestSupport;
import com.dornevik.eventapp.WorkoutTestSupport.Gps;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.maps.ShadowMapView;

/**
 * Recording a workout from the drawer's Workout item. RunData times the run with
 * System.currentTimeMillis(); its package is instrumented so that call follows Robolectric's clock.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class WorkoutActivityTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    /** Leaves no workout state behind for the tests that share this sandbox. */
    @After
    public void tearDown() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    private static ActivityController<WorkoutActivity> openFromDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.MenuItemSelected(Navigation.MenuItems.Workout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkoutActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void recordsARunFromTheDrawerToTheSaveScreen() throws Exception {
        WorkoutTestSupport.login();
        Gps gps = new Gps();
        WorkoutActivity activity = openFromDrawer().get();
        View root = activity.getWindow().getDecorView();
        assertTrue("searching for GPS", shown(root, R.id.pnlGpsZoeken));
        assertFalse(shown(root, R.id.pnlStart));

        // A fix is seeded, the next one accepted: the start button appears
        gps.run(3, 1);
        assertTrue("GPS found, ready to start", shown(root, R.id.pnlStart));
        assertFalse(shown(root, R.id.pnlGpsZoeken));

        activity.findViewById(R.id.btnStart).performClick();
        assertTrue(shown(root, R.id.btnPauze));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.finish_panel).getVisibility());

        // One minute at 3.6 m/s (12.96 km/h, a pace of 4:38 per km); the fixes are 3.598 m apart
        // on the WGS84 ellipsoid, and RunData counts whole metres
        gps.run(60, 3.6);
        assertEquals("01:00", text(root, R.id.text_time));
        RunData runData = WorkoutTestSupport.app().getRunData();
        assertEquals(214, runData.getDistance());
        assertEquals("0.21", text(root, R.id.text_distance));
        assertEquals("04:38", text(root, R.id.text_speed).trim());
        assertEquals("min/km", text(root, R.id.label_speed_unit));
        assertTrue(Integer.parseInt(text(root, R.id.text_calories)) > 0);
        // the map tab's labels follow too, and its map draws the route north from the first fix to the last
        assertEquals("0.21", text(root, R.id.lblAfstand));
        ShadowMapView.Renderer map = ShadowMapView.renderer(((ActivityMapView) activity.findViewById(R.id.activity_map_view)).getMapView());
        List<LatLng> route = map.shownLines().get(0).points;
        assertEquals(214, (route.get(route.size() - 1).latitude - route.get(0).latitude) * 111_320, 5);

        // Pause: the time holds while the clock goes on, the finish button comes in
        activity.findViewById(R.id.btnPauze).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("01:00", text(root, R.id.text_time));
        assertTrue(shown(root, R.id.workout_button_pause_pause_image));
        assertTrue(shown(root, R.id.finish_panel));

        // Resume: the time goes on from where it was
        activity.findViewById(R.id.btnPauze).performClick();
        gps.run(10, 3.6);
        assertEquals("01:10", text(root, R.id.text_time));
        assertEquals(250, runData.getDistance());

        // Stop: the save screen, for a result
        activity.findViewById(R.id.finish_panel).performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(next);
        assertEquals(ActivitySaveActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(WorkoutActivity.REQUEST_CODE_TIJD_OPSLAAN, next.requestCode);
        assertTrue(runData.isStopped());
        assertEquals(70, runData.getRunningTime());
    }

    @Test
    public void aUserWhoIsNotLoggedInIsSentToOnboarding() throws Exception {
        Gps gps = new Gps();
        WorkoutActivity activity = openFromDrawer().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(WorkoutTestSupport.texts(prompt.getWindow().getDecorView()).contains("Account needed!"));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        // Recording without an account: stop asks again instead of opening the save screen
        gps.run(3, 1);
        activity.findViewById(R.id.btnStart).performClick();
        gps.run(5, 3);
        activity.findViewById(R.id.finish_panel).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != prompt && again.isShowing());
    }

    @Test
    public void autoPauseHoldsTheTimeUntilTheRunnerMovesOnAndBackStopsTheWorkout() throws Exception {
        WorkoutTestSupport.login();
        WorkoutTestSupport.app().getSettings().enableAutoPause(true);
        Gps gps = new Gps();
        WorkoutActivity activity = openFromDrawer().get();
        View root = activity.getWindow().getDecorView();
        gps.run(3, 1);
        activity.findViewById(R.id.btnStart).performClick();
        gps.run(20, 3);
        assertEquals("00:20", text(root, R.id.text_time));
        assertFalse(shown(root, R.id.workout_stats_fragment_auto_paused));

        // Standing still (fixes 0.2 m apart): after 10 s the run pauses by itself
        gps.run(40, 0.2);
        assertTrue(shown(root, R.id.workout_stats_fragment_auto_paused));
        RunData runData = WorkoutTestSupport.app().getRunData();
        assertTrue(runData.isPaused());
        long held = runData.getRunningTime();
        assertTrue("paused about 10 s after stopping: " + held, held >= 30 && held <= 33);

        // Moving again resumes it
        gps.run(10, 3);
        assertTrue(runData.isRunning());
        assertFalse(shown(root, R.id.workout_stats_fragment_auto_paused));
        assertEquals(held + 10, runData.getRunningTime(), 1);

        // Back asks first; "Stop workout" throws the run away
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(runData.isStopped());
        assertEquals(0, runData.getRunningTime());
        assertEquals(0, runData.getDistance());
    }
}
