/*
 * Robolectric tests for the personal-plan wizard. The first test logs in, opens the wizard from
 * the goals screen, sets a goal time and race date through their dialogs and steps through the
 * pages. It then checks the calendar preview and saves. The second test checks the goal step's
 * refusals, both on the next button and on the step circles. The helpers set time and date by
 * clicking a container and confirming the dialog shown. Other helpers walk the view tree to find
 * the shown month's calendar grid and its phase-coloured day cells.
 */
package com.sybelix.trainingplans.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanSteps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.sybelix.common.ui.TimeWithSecondsPicker;

/** The personal plan: goal, about you, preferences, the schedule preview in the calendar, save. */
public class TrainingPlanWizardActivityTest extends TrainingPlanSteps {

    @Test
    public void aPersonalPlanIsPreviewedInTheCalendarAndSaved() throws Exception {
        logIn(null, "runner", "secret");
        TrainingPlanActivity goals = openFromDrawer().get();
        waitFor(() -> goals.findViewById(R.id.training_plan_select_goal_wizard_button) != null);
        goals.findViewById(R.id.training_plan_select_goal_wizard_button).performClick();
        // The wizard is built from the intent the goals button started, not a bare one, so it runs
        // with whatever extras that button put on it.
        TrainingPlanWizardActivity wizard = Robolectric.buildActivity(TrainingPlanWizardActivity.class,
                shadowOf(goals).getNextStartedActivity()).setup().get();
        ViewPager pages = wizard.findViewById(R.id.training_plan_wizard_viewpager);

        // 1. The goal: 5 km in 25 minutes, a race 120 days from now
        setGoalTime(wizard, 25 * 60);
        setRaceDate(wizard, 120);
        assertEquals("25:00", ((TextView) wizard.findViewById(R.id.training_plan_wizard_time)).getText().toString());
        wizard.findViewById(R.id.training_plan_wizard_next).performClick();
        // Pager pages are zero-based: after the goal page (0) the first next should reach 1 and
        // the second should reach 2.
        waitFor(() -> pages.getCurrentItem() == 1);
        // 2. About you, 3. preferences (the defaults), then the plan
        wizard.findViewById(R.id.training_plan_wizard_next).performClick();
        waitFor(() -> pages.getCurrentItem() == 2);
        wizard.findViewById(R.id.training_plan_wizard_continue).performClick();

        // 4. The preview: the calendar opens on this month, the workout days coloured by phase
        waitFor(() -> currentMonthGrid(wizard) != null && !workoutCells(wizard).isEmpty());
        Calendar now = Calendar.getInstance();
        // The header must show the current month and year. %tB gives the full month name and %<tY
        // reuses the same Calendar for the year; both sides are upper-cased so capitalisation does
        // not matter.
        assertEquals(String.format("%tB %<tY", now).toUpperCase(),
                ((TextView) wizard.findViewById(R.id.calendar_month_year_textview)).getText().toString().toUpperCase());
        GridView grid = currentMonthGrid(wizard);
        // Only a phase-coloured cell is picked, so the click lands on a workout day. The grid's
        // own position for that view is passed as position and id, so the item-click listener sees
        // the real day.
        View day = workoutCells(wizard).get(0);
        int position = grid.getPositionForView(day);
        grid.performItemClick(day, position, position);
        Dialog workout = ShadowDialog.getLatestDialog();
        List<String> summary = texts(workout.getWindow().getDecorView());
        // Either workout type is accepted; the collected texts serve as the failure message so a
        // mismatch shows what the dialog held.
        assertTrue(summary.toString(), summary.stream().anyMatch(t -> t.startsWith("Easy run") || t.startsWith("Intervals")));
        workout.dismiss();

        // Save: the plan is kept and the training plans open anew on it
        wizard.findViewById(R.id.training_schedule_dialog_save_button).performClick();
        waitFor(wizard::isFinishing);
        Intent overview = shadowOf(wizard).getNextStartedActivity();
        assertEquals(TrainingPlanActivity.class.getName(), overview.getComponent().getClassName());
        // Flags are compared exactly, so the overview must be started with NEW_TASK and CLEAR_TOP
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, overview.getFlags());
        // A race 120 days ahead is 17 full weeks and one day, which matches the 17 weeks expected
        // in the saved plan's name.
        assertTrue(storedSchema(), storedSchema().contains("\"Naam\":\"5.0 km in 17 weeks\""));
        TrainingPlanActivity plan = Robolectric.buildActivity(TrainingPlanActivity.class, overview).setup().get();
        waitFor(() -> plan.findViewById(R.id.list) != null && texts(plan.findViewById(R.id.list)).contains("5.0 km in 17 weeks"));
    }

    /**
     * The goal step holds the wizard until a goal time and a race date at least twelve weeks away
     * are set; a race exactly twelve weeks (84 days) away will do.
     */
    @Test
    public void theGoalStepNeedsATimeAndARaceTwelveWeeksAway() throws Exception {
        // Built directly without an intent; the first next click below finds neither a time nor a
        // date set.
        TrainingPlanWizardActivity wizard = Robolectric.buildActivity(TrainingPlanWizardActivity.class).setup().get();
        ViewPager pages = wizard.findViewById(R.id.training_plan_wizard_viewpager);
        waitFor(() -> wizard.findViewById(R.id.training_plan_wizard_time) != null);

        wizard.findViewById(R.id.training_plan_wizard_next).performClick();
        // With nothing set the fields toast appears. With a race 60 days away, short of 84, the
        // date toast follows instead.
        assertEquals(wizard.getString(R.string.training_plan_your_goal_fields_verification), ShadowToast.getTextOfLatestToast());
        setRaceDate(wizard, 60);
        setGoalTime(wizard, 50 * 60);
        wizard.findViewById(R.id.training_plan_wizard_next).performClick();
        assertEquals(wizard.getString(R.string.training_plan_your_goal_date_verification), ShadowToast.getTextOfLatestToast());
        // the step circles check the same
        wizard.findViewById(R.id.training_plan_circle_value_3).performClick();
        waitFor(() -> true);
        // The third circle (pager index 2) is refused while the date is too close, so the pager
        // stays on the goal page.
        assertEquals(0, pages.getCurrentItem());

        // 84 days is exactly twelve weeks, the nearest accepted date, and now the same circle
        // moves the pager straight to index 2.
        setRaceDate(wizard, 84);
        wizard.findViewById(R.id.training_plan_circle_value_3).performClick();
        waitFor(() -> pages.getCurrentItem() == 2);
    }

    private static void setGoalTime(TrainingPlanWizardActivity wizard, int seconds) throws Exception {
        wizard.findViewById(R.id.wizard_set_goal_time_container).performClick();
        // Waits until the latest dialog is a showing support AlertDialog, so the cast below cannot
        // pick up an earlier dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar time = Calendar.getInstance();
        // Seconds are split into clock fields: 1500 gives hour 0, minute 25, second 0; 3000 gives
        // 0, 50, 0. Only the time fields of the current Calendar change.
        time.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        time.set(Calendar.MINUTE, seconds / 60 % 60);
        time.set(Calendar.SECOND, seconds % 60);
        find(dialog.getWindow().getDecorView(), TimeWithSecondsPicker.class).setCalender(time);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void setRaceDate(TrainingPlanWizardActivity wizard, int daysFromNow) throws Exception {
        wizard.findViewById(R.id.wizard_set_goal_date_container).performClick();
        // Unlike the time dialog this one is read at once; the cast fails if the latest dialog is
        // not a DatePickerDialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year ends. Calendar's zero-based month is
        // passed straight on, as DatePickerDialog also counts months from zero.
        date.add(Calendar.DAY_OF_YEAR, daysFromNow);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The calendar page of the month shown. */
    private static GridView currentMonthGrid(TrainingPlanWizardActivity wizard) {
        View container = wizard.findViewById(R.id.calendar_view_container);
        List<View> grids = new ArrayList<>();
        collectGrids(container, grids);
        for (View grid : grids) {
            CaldroidGridAdapter adapter = (CaldroidGridAdapter) ((GridView) grid).getAdapter();
            // Several month grids can sit in the container. A grid is taken when its sixteenth
            // date, past the first row and so not a leading day of the previous month, falls in
            // this month. The adapter's months are one-based, hence the +1 on Calendar's
            // zero-based month.
            if (adapter != null && adapter.getDatetimeList().get(15).getMonth() == Calendar.getInstance().get(Calendar.MONTH) + 1) return (GridView) grid;
        }
        // null means no grid for this month exists yet; callers wait on it or get no cells.
        return null;
    }

    private static void collectGrids(View view, List<View> out) {
        if (view instanceof GridView && view.getId() == R.id.calendar_gridview) out.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectGrids(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The day cells of the month shown that carry a phase colour. */
    private static List<View> workoutCells(TrainingPlanWizardActivity wizard) {
        List<View> cells = new ArrayList<>();
        GridView grid = currentMonthGrid(wizard);
        // The three phase colours a day cell may carry; cells are matched by exact colour value.
        int[] phases = {wizard.getResources().getColor(R.color.training_plan_phase_1),
                wizard.getResources().getColor(R.color.training_plan_phase_2), wizard.getResources().getColor(R.color.training_plan_phase_3)};
        // A null grid skips the loop, so an empty list comes back.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Only plain ColorDrawable backgrounds are read; any other background never counts as
            // a workout day.
            if (cell.getBackground() instanceof ColorDrawable) {
                int color = ((ColorDrawable) cell.getBackground()).getColor();
                for (int phase : phases) if (phase == color) cells.add(cell);
            }
        }
        return cells;
    }
}
