/*
 * Robolectric tests of a plan day's detail, each after logging in and subscribing through
 * TrainingPlanOverviewFragmentTest.subscribe. One opens the first day from the overview and checks
 * its title, description and exercise rows. It then starts the day and follows the
 * WorkoutActivity's target fragment as the run's time advances. The other posts the first workout
 * as a sticky EventBus event before the activity is built, so the activity opens on that day, and
 * back leads to the overview.
 */
package com.sybelix.trainingplans.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.fragments.workout.target.TrainingPlanTargetFragment;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanSteps;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.RunData;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;

/** A day's workout of the plan: its exercises, and starting it as the workout's target. */
public class TrainingPlanWorkoutDetailFragmentTest extends TrainingPlanSteps {

    @Test
    public void aDaysWorkoutStartsARunWithItsExercisesAsTheTarget() throws Exception {
        logIn(null, "runner", "secret");
        TrainingPlanOverviewFragmentTest.subscribe(503);
        TrainingPlanActivity activity = openFromDrawer().get();
        waitFor(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);

        // The first day: its title, description and exercises (minutes each)
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, 1, 1);
        waitFor(() -> activity.findViewById(R.id.training_plan_overview_detail_excersizes_list_view) != null
                && ((ListView) activity.findViewById(R.id.training_plan_overview_detail_excersizes_list_view)).getAdapter() != null);
        // The title carries the summed exercise minutes: 10 + 16 + 5 = 31.
        assertTrue(((TextView) activity.findViewById(R.id.training_plan_overview_detail_title)).getText().toString().startsWith("Easy run 31 min"));
        assertEquals("5 km advanced, week 1", ((TextView) activity.findViewById(R.id.training_plan_overview_detail_description)).getText().toString());
        // Each exercise row yields its number, name, minutes and unit, in that order.
        assertEquals(List.of("1", "Warm-up", "10", "min", "2", "Steady run", "16", "min", "3", "Cool-down", "5", "min"),
                texts(activity.findViewById(R.id.training_plan_overview_detail_excersizes_list_view)));

        // Start: the workout screen, with the day's exercises as its target
        activity.findViewById(R.id.training_plan_overview_detail_start_button).performClick();
        // Starting finishes the plan activity at once, before the workout screen is built.
        assertTrue(activity.isFinishing());
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkoutActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("fromTrainingPlan", false));
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class, start).setup().get();
        // Both the fragment and its view are waited for before the labels are read.
        waitFor(() -> target(workout) != null && target(workout).getView() != null);
        TextView counter = target(workout).getView().findViewById(nl.jalnedex.projectx.events.R.id.lblOefeningCounter);
        TextView exercise = target(workout).getView().findViewById(nl.jalnedex.projectx.events.R.id.lblOefening);
        // "1 / 3" means the first of the three exercises.
        assertEquals("1 / 3", counter.getText().toString());
        assertEquals("Warm-up", exercise.getText().toString());

        // 700 s into the run the 10-minute warm-up is over: the steady run is the target
        RunData run = EventApp.getApp().getRunData();
        run.start();
        // 700 s is 11 min 40 s: past the 600 s warm-up and inside the steady run, which lasts
        // until 600 + 960 = 1560 s.
        run.setRunningTime(700);
        // A display update is notified so the target fragment reads the new running time.
        ActivitySubscriptionManager.getInstance().notifyUpdateDisplay();
        waitFor(() -> true);
        assertEquals("2 / 3", counter.getText().toString());
        assertTrue(exercise.getText().toString(), exercise.getText().toString().endsWith("steady run"));
    }

    /** Today's workout from the home screen's training card opens the day at once; back leads to the overview. */
    @Test
    public void theHomeCardOpensTheDayDirectly() throws Exception {
        logIn(null, "coach", "coach123");
        TrainingPlanOverviewFragmentTest.subscribe(501);
        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting today = firstWorkout();
        // Posted sticky before the activity exists, so the activity still receives the day when it
        // subscribes and opens its detail instead of the overview.
        EventBus.getDefault().postSticky(today);
        TrainingPlanActivity activity = Robolectric.buildActivity(TrainingPlanActivity.class,
                new Intent(EventApp.getApp(), TrainingPlanActivity.class)).setup().get();
        waitFor(() -> activity.findViewById(R.id.training_plan_overview_detail_excersizes_list_view) != null
                && ((ListView) activity.findViewById(R.id.training_plan_overview_detail_excersizes_list_view)).getAdapter() != null);
        assertEquals(today.Titel, ((TextView) activity.findViewById(R.id.training_plan_overview_detail_title)).getText().toString());

        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        // The overview list must hold the same day's title.
        assertTrue(texts(activity.findViewById(R.id.list)).contains(today.Titel));
    }

    /**
     * Fetches the user's trainings; a failure leaves the holder null and the wait keeps polling.
     */
    private static StatistiekenVoorGebruikerModel.InschrijvingSamenvatting firstWorkout() throws Exception {
        final StatistiekenVoorGebruikerModel[] trainings = {null};
        com.sybelix.trainingplans.api.TrainingServiceApi.getMijnTrainingen(new nl.sybelix.common.api.ApiCallback<StatistiekenVoorGebruikerModel>() {
            @Override
            public void onSuccess(StatistiekenVoorGebruikerModel model) {
                trainings[0] = model;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        waitFor(() -> trainings[0] != null);
        // The first entry is taken; an empty list throws IndexOutOfBoundsException.
        return trainings[0].Inschrijvingen.get(0);
    }

    private static Fragment target(WorkoutActivity workout) {
        // Returns the first TrainingPlanTargetFragment found, or null while none is attached, so
        // callers can poll.
        for (Fragment fragment : workout.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TrainingPlanTargetFragment) return fragment;
        }
        return null;
    }
}
