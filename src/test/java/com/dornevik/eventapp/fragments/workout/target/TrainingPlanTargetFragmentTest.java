/*
 * Checks a training-plan interval workout on WorkoutActivity end to end. intervalWorkout() saves a
 * plan through TrainingServiceApi, takes the first workout whose title starts with "Intervals",
 * fetches its details and packs them as JSON into the intent the workout screen starts with.
 * call() turns each ApiCallback request into a blocking return, so these requests run one after
 * another. The test then starts the workout, jumps to the second exercise from the splits table
 * and checks the counter, the timer and the spoken announcement.
 */
package com.dornevik.eventapp.fragments.workout.target;

import static com.dornevik.eventapp.WorkoutTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.app.AlertDialog;
import android.view.View;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.WorkoutTestSupport;
import com.dornevik.eventapp.WorkoutTestSupport.Gps;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.google.gson.Gson;
import com.sybelix.trainingplans.api.TrainingServiceApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.InschrijvingModel;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

/**
 * A training-plan workout on the workout screen: the exercise target and the exercise table.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class TrainingPlanTargetFragmentTest extends AppTestBase {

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

    // A one-element array carries the answer out of the anonymous callback; waitFor polls until it
    // is set, and a failure is rethrown as an AssertionError. A success with null data leaves
    // out[0] null, so requests must deliver non-null data.
    private static <T> T call(java.util.function.Consumer<ApiCallback<T>> request) throws Exception {
        final Object[] out = new Object[1];
        request.accept(new ApiCallback<T>() {
            @Override
            public void onSuccess(T data) {
                out[0] = data;
            }

            @Override
            public void onFailure(Throwable t) {
                out[0] = t;
            }
        });
        waitFor(() -> out[0] != null);
        if (out[0] instanceof Throwable) throw new AssertionError((Throwable) out[0]);
        // The cast holds because only onSuccess(T) stores a non-Throwable value.
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** The plan's first interval workout, as the plan screens fetch it and hand it to the workout screen. */
    private static Intent intervalWorkout() throws Exception {
        TrainingPlanOptions options = new TrainingPlanOptions();
        options.StartDate = new Date();
        // Ten weeks ahead: 10 × 7 × 86,400,000 = 6,048,000,000 ms, more than an int holds, hence
        // the long literal.
        options.GoalRaceDate = new Date(System.currentTimeMillis() + 10 * 7 * 86400000L);
        options.GoalRaceDistanceInM = 10000;
        options.WorkoutsPerWeek = 3;
        TrainingPlanModel plan = call(cb -> TrainingServiceApi.save(options, cb));
        assertTrue(plan.IsOk);
        StatistiekenVoorGebruikerModel mine = call(TrainingServiceApi::getMijnTrainingen);
        // -1 marks "none found yet"; the id < 0 test keeps the first match. With no match, -1 is
        // what gets requested.
        int id = -1;
        for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting s : mine.Inschrijvingen) {
            if (id < 0 && s.Titel.startsWith("Intervals")) id = s.Id;
        }
        // Copied into a final local so the lambda below can capture it.
        final int workoutId = id;
        InschrijvingModel workout = call(cb -> TrainingServiceApi.getInschrijvingDetails(workoutId, null, null, null, cb));
        // what TrainingPlanActivity.redirectToWorkoutActivity sends
        Intent intent = new Intent(WorkoutTestSupport.app(), WorkoutActivity.class);
        // The workout travels as Gson JSON under "key_inschrijving", with fromTrainingPlan set.
        intent.putExtra("key_inschrijving", new Gson().toJson(workout));
        intent.putExtra("fromTrainingPlan", true);
        return intent;
    }

    @Test
    public void theExercisesFollowOneAnotherAndAreAnnounced() throws Exception {
        Intent intent = intervalWorkout();
        Gps gps = new Gps();
        WorkoutActivity activity = Robolectric.buildActivity(WorkoutActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        activity.findViewById(R.id.workout_select_target_audiocoaching_container).performClick();
        // The expected row count and the counter's denominator both come from the exercises in the
        // run data.
        int total = WorkoutTestSupport.app().getRunData().getInschrijving().Oefeningen.size();
        assertEquals("1 / " + total, text(root, R.id.lblOefeningCounter));
        assertEquals("Warm-up", text(root, R.id.lblOefening));

        gps.run(3, 1);
        activity.findViewById(R.id.btnStart).performClick();
        gps.run(5, 3);
        assertEquals("1 / " + total, text(root, R.id.lblOefeningCounter));
        assertEquals("09:55", text(root, R.id.workout_target_training_plan_timer));

        // The splits tab lists the exercises; the runner jumps to the second one
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // The page switch is not animated; 100 ms of looper time lets the pager lay out the splits
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView table = (RecyclerView) activity.findViewById(R.id.activitySplitTable);
        assertEquals(total, table.getAdapter().getItemCount());
        // Child 1 is the second exercise; the tap asks for confirmation, which the positive button
        // gives.
        table.getChildAt(1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        gps.run(3, 4);
        assertEquals("2 / " + total, text(root, R.id.lblOefeningCounter));
        assertEquals("02:00 fast 400 m", text(root, R.id.lblOefening));
        assertEquals("01:57", text(root, R.id.workout_target_training_plan_timer));
        // "exercise 2 of 10, 2 minutes", at intensity 4
        waitFor(() -> WorkoutTestSupport.announcements().size() == 1);
        assertEquals("audiocoaching/emma/oefening.mp3, audiocoaching/emma/getal_2.mp3, audiocoaching/emma/van.mp3, "
                + "audiocoaching/emma/getal_10.mp3, audiocoaching/emma/getal_2.mp3, audiocoaching/emma/tijd_minuten.mp3, "
                + "audiocoaching/emma/intensiteit_4.mp3, audiocoaching/emma/type_0.mp3, ", WorkoutTestSupport.announcements().get(0));
    }
}
