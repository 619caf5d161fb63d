/*
 * Robolectric test of the plan overview for a subscribed user. It subscribes through the service
 * API, opens the training plans from the drawer and reads the list adapter's rows. It checks week
 * headers, consecutive day rows and the first week's rest pattern. It then rebinds a
 * TrainingPlanOverviewSimpleAdapter row by hand to check that a reused row drops a past day's
 * check. Last, it shares through the menu and deletes the plan, which finishes the activity and
 * starts it anew on the goals. subscribe is also used by the workout detail tests.
 */
package com.sybelix.trainingplans.fragments;

import static com.dornevik.eventapp.UiClock.waitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dornevik.eventapp.UiClock;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanSteps;
import com.sybelix.trainingplans.adapters.TrainingPlanOverviewSimpleAdapter;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.api.TrainingServiceApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.StatistiekenVoorGebruikerModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanModel;
import nl.sybelix.common.api.models.trainingplans.TrainingPlanOptions;

/** The plan overview: weeks, days and rest days; share; delete. */
public class TrainingPlanOverviewFragmentTest extends TrainingPlanSteps {

    /** Subscribes the logged-in user to a standard plan, as the detail screen does (POST api/trainingplans/save). */
    static void subscribe(int planId) throws Exception {
        // A one-element array lets the anonymous callback set a flag the method can poll, since
        // captured locals must be effectively final.
        final boolean[] saved = {false};
        TrainingServiceApi.save(new TrainingPlanOptions(planId), new ApiCallback<TrainingPlanModel>() {
            @Override
            public void onSuccess(TrainingPlanModel model) {
                // Only an OK model counts as saved; a failure or a not-OK answer leaves the flag
                // false, so the wait below never sees it turn true.
                saved[0] = model.IsOk;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        waitFor(() -> saved[0]);
    }

    @Test
    public void theOverviewShowsWeeksDaysAndRestDaysAndThePlanCanBeSharedAndDeleted() throws Exception {
        logIn(null, "coach", "coach123");
        subscribe(503); // 5 km advanced: 12 weeks, 4 workouts a week
        ActivityController<TrainingPlanActivity> controller = openFromDrawer();
        TrainingPlanActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.list);
        ListAdapter rows = list.getAdapter();

        // One header per week, then a row for every day from the first workout to the last
        List<Object> headers = new ArrayList<>();
        List<StatistiekenVoorGebruikerModel.InschrijvingSamenvatting> days = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // Day rows are InschrijvingSamenvatting items; every other item is a week header and
            // must be disabled so it cannot be clicked.
            if (row instanceof StatistiekenVoorGebruikerModel.InschrijvingSamenvatting) {
                days.add((StatistiekenVoorGebruikerModel.InschrijvingSamenvatting) row);
            } else {
                headers.add(row);
                assertFalse(rows.isEnabled(i));
            }
        }
        // Plan 503 runs 12 weeks, so exactly 12 headers.
        assertEquals(12, headers.size());
        long span = TimeUnit.MILLISECONDS.toDays(days.get(days.size() - 1).Date.getTime() - days.get(0).Date.getTime());
        // The day count must equal the span plus one: if the last day is 83 days after the first,
        // there are 84 day rows.
        assertEquals(span + 1, days.size());
        List<String> firstWeek = texts(list);
        assertEquals("5 km advanced", firstWeek.get(0));
        assertTrue(firstWeek.get(1), firstWeek.get(1).startsWith("Week 1 "));
        // four workouts (days 0, 1, 3, 5 of the week), rest days between them
        List<String> week1 = new ArrayList<>();
        for (StatistiekenVoorGebruikerModel.InschrijvingSamenvatting day : days.subList(0, 7)) {
            // Id -1 marks a rest day, whose title is kept; any other id becomes "workout" so only
            // the pattern is compared.
            week1.add(day.Id == -1 ? day.Titel : "workout");
            assertEquals(1, day.WeekInPlan);
        }
        assertEquals(List.of("workout", "workout", "Rest", "workout", "Rest", "workout", "Rest"), week1);
        // The eighth day row opens week 2.
        assertEquals(2, days.get(7).WeekInPlan);
        // a rest day opens nothing
        list.performItemClick(null, 3, 3);
        waitFor(() -> true);
        // The container must still hold the overview fragment after the click, so no detail was
        // opened.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrainingPlanOverviewFragment);

        // A row bound again for today's workout, not done yet, does not keep the check of a past rest day
        StatistiekenVoorGebruikerModel model = new StatistiekenVoorGebruikerModel();
        StatistiekenVoorGebruikerModel.InschrijvingSamenvatting rested = model.new InschrijvingSamenvatting(), today = model.new InschrijvingSamenvatting();
        rested.Id = -1;
        rested.Date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        today.Id = 7;
        today.Date = new Date();
        TrainingPlanOverviewSimpleAdapter adapter = new TrainingPlanOverviewSimpleAdapter(activity, List.of(rested, today), Locale.ENGLISH);
        // The row is first made for today's workout and laid out at a fixed 480-pixel width, so
        // its views have a size before being bound again.
        View row = adapter.getView(1, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        ImageView check = row.findViewById(R.id.training_plan_overview_image);
        // Binding the same view to yesterday's rest day puts a drawable in its check.
        adapter.getView(0, row, list);
        waitTicking(() -> check.getDrawable() != null);
        // Binding it back to today's unfinished workout must clear that check. Ticking a second
        // lets any delayed update from the rest-day binding arrive before the assertion.
        adapter.getView(1, row, list);
        UiClock.tick(1000);
        assertNull(check.getDrawable());

        // Share
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SocialShareDialog") != null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SocialShareDialog")).dismiss();

        // Delete, after a confirmation: the plan is gone and the training plans open anew on the goals
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.training_plan_delete_dialog_message)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming finishes the activity. The stored schema must no longer name the plan, and
        // the started TrainingPlanActivity must open on the goals.
        waitFor(activity::isFinishing);
        assertFalse(storedSchema(), storedSchema().contains("5 km advanced"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainingPlanActivity.class.getName(), restart.getComponent().getClassName());
        TrainingPlanActivity again = Robolectric.buildActivity(TrainingPlanActivity.class, restart).setup().get();
        waitFor(() -> again.findViewById(R.id.pnl5k) != null);
    }
}
