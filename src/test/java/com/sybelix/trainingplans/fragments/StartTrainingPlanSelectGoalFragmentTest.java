package com.sybelix.trainingplans.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.bibclaim.BibClaimActivity;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.sybelix.trainingplans.R;
import com.sybelix.trainingplans.TrainingPlanSteps;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.sybelix.trainingplans.activities.TrainingPlanWizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Choosing a standard plan: goal, level, detail, subscribe; and the login / bib-claim demands on the way. */
public class StartTrainingPlanSelectGoalFragmentTest extends TrainingPlanSteps {

    @Test
    public void aNewUserLogsInAndSubscribesToAStandardPlan() throws Exception {
        ActivityController<TrainingPlanActivity> controller = openFromDrawer();
        TrainingPlanActivity activity = controller.get();
        // No account yet: no plan, so the goals are offered
        waitFor(() -> activity.findViewById(R.id.pnl5k) != null);

        // A goal needs an account: the dialog leads to the login screen
        activity.findViewById(R.id.pnl5k).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.training_plan_activity_account_needed)));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), login.getComponent().getClassName());
        controller.pause().stop();
        logIn(login, "runner", "secret");
        controller.restart().start().resume();

        // 5 km: the levels, one section per level
        activity.findViewById(R.id.pnl5k).performClick();
        waitFor(() -> activity.findViewById(R.id.training_plan_select_level_listview) != null
                && ((ListView) activity.findViewById(R.id.training_plan_select_level_listview)).getAdapter() != null);
        ListView levels = activity.findViewById(R.id.training_plan_select_level_listview);
        List<String> shown = texts(levels);
        assertEquals(List.of("Beginner", "5 km beginner", "Intermediate", "5 km intermediate", "Advanced", "5 km advanced"), shown);

        // The beginner plan's detail
        levels.performItemClick(null, 1, 1);
        waitFor(() -> activity.findViewById(R.id.training_plan_detail_workouts) != null);
        TextView workouts = activity.findViewById(R.id.training_plan_detail_workouts);
        assertEquals("5K", ((TextView) activity.findViewById(R.id.training_plan_detail_short_title)).getText().toString());
        assertEquals("8 weeks", ((TextView) activity.findViewById(R.id.training_plan_detail_weeks)).getText().toString());
        assertEquals("2 " + activity.getString(R.string.training_plan_per_week), workouts.getText().toString());

        // Subscribe: the overview of the new plan, with the "subscribed" dialog over it
        activity.findViewById(R.id.training_plan_detail_select_plan_button).performClick();
        waitFor(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        List<String> subscribed = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(subscribed.toString(), subscribed.contains("You are now subscribed to 5 km beginner"));
        assertTrue(texts(activity.findViewById(R.id.list)).contains("5 km beginner"));
        assertTrue(storedSchema().contains("\"Naam\":\"5 km beginner\""));
        // Turned while it shows: the rebuilt dialog names the same plan
        controller.recreate();
        TrainingPlanActivity turned = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(subscribed, texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));

        // Share, right after subscribing: the chooser with the plan's text
        assertTrue(shadowOf(turned).clickMenuItem(R.id.action_share));
        waitFor(() -> turned.getSupportFragmentManager().findFragmentByTag("SocialShareDialog") != null);
        DialogFragment share = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("SocialShareDialog");
        share.getDialog().findViewById(R.id.live_share_more).performClick();
        Intent chooser = shadowOf(turned).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("5 km beginner"));

        // Back home: the home screen, which stays
        turned.finish();
        shadowOf(turned).clearNextStartedActivities();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * The demands of TrainingPlanConfigProvider as EventApp sets them: plans are free in the event app (no
     * "Plus" warning); a non-participant is asked to connect a bib, which needs an account first and then
     * leads to the bib claim and on to the personal plan; when the event demands a bib, the goals are closed.
     */
    @Test
    public void loginAndBibClaimDemands() throws Exception {
        ActivityController<TrainingPlanActivity> controller = openFromDrawer();
        TrainingPlanActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.pnl5k) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.training_plan_select_goal_no_plus_warning).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_participant_cta).getVisibility());
        assertEquals(activity.getString(R.string.training_plan_goal_are_you_participant),
                ((TextView) activity.findViewById(R.id.participant_cta_text_top)).getText().toString());

        // Connect a bib: log in first, then the bib claim (marked as coming from training plans)
        activity.findViewById(R.id.participant_cta_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("hideSkipForNow", false));
        controller.pause().stop();
        logIn(login, "coach", "coach123");
        controller.restart().start().resume();
        Intent bibClaim = shadowOf(activity).getNextStartedActivity();
        assertEquals(BibClaimActivity.class.getName(), bibClaim.getComponent().getClassName());
        assertTrue(bibClaim.hasExtra("trainingplans"));

        // Back from the claim: the personal plan, filled from the race
        controller.pause().stop();
        BibClaimActivity claim = org.robolectric.Robolectric.buildActivity(BibClaimActivity.class, bibClaim).setup().get();
        claim.finishWizard();
        controller.restart().start().resume();
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrainingPlanWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra(TrainingPlanWizardActivity.EXTRA_FILL_USER_DATA, false));

        // An event that demands a bib: without one the goals are dimmed and closed
        ConfigManager.getInstance().getEventConfigurationModel().Configuration.RequireBibClaimForTrainingPlans = true;
        try {
            ActivityController<TrainingPlanActivity> closed = openFromDrawer();
            TrainingPlanActivity goals = closed.get();
            waitFor(() -> goals.findViewById(R.id.pnl5k) != null);
            assertEquals(0.5f, goals.findViewById(R.id.pnl5k).getAlpha(), 0.001f);
            assertFalse(goals.findViewById(R.id.pnl5k).hasOnClickListeners());
            assertFalse(goals.findViewById(R.id.training_plan_select_goal_wizard_button).hasOnClickListeners());
            assertEquals(goals.getString(R.string.training_plan_goal_this_feature_only_participants),
                    ((TextView) goals.findViewById(R.id.participant_cta_text_top)).getText().toString());
            assertEquals(goals.getString(R.string.training_plan_goal_connect_bib_to_start_plan),
                    ((TextView) goals.findViewById(R.id.participant_cta_button)).getText().toString());
            // a claim made from here only reopens the goals, no personal plan
            EventApp.getApp().setBibClaimedForTrainingPlans(true);
            while (shadowOf(goals).getNextStartedActivity() != null) ;
            closed.pause().resume();
            waitFor(() -> true);
            assertNull(shadowOf(goals).getNextStartedActivity());
            assertFalse(EventApp.getApp().isBibClaimedForTrainingPlans());
        } finally {
            ConfigManager.getInstance().getEventConfigurationModel().Configuration.RequireBibClaimForTrainingPlans = false;
        }
    }

    /** A goal without plans says so; back on the goals, the next goal lists its own plans in the same level screen. */
    @Test
    public void aGoalWithoutPlansSaysSo() throws Exception {
        logIn(null, "coach", "coach123");
        TrainingPlanActivity activity = openFromDrawer().get();
        waitFor(() -> activity.findViewById(R.id.pnl15k) != null);
        activity.findViewById(R.id.pnl15k).performClick();
        waitFor(() -> activity.findViewById(R.id.emtpy_text_view) != null
                && activity.findViewById(R.id.emtpy_text_view).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.training_plan_error_no_plans_found),
                ((TextView) activity.findViewById(R.id.emtpy_text_view)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.training_plan_select_level_listview).getVisibility());

        activity.onBackPressed();
        waitFor(() -> activity.findViewById(R.id.pnlgetfit) != null);
        activity.findViewById(R.id.pnlgetfit).performClick();
        waitFor(() -> activity.findViewById(R.id.training_plan_select_level_listview) != null
                && ((ListView) activity.findViewById(R.id.training_plan_select_level_listview)).getAdapter() != null);
        assertEquals(List.of("Beginner", "Get fit beginner", "Intermediate", "Get fit intermediate"),
                texts(activity.findViewById(R.id.training_plan_select_level_listview)));
        assertEquals(View.GONE, activity.findViewById(R.id.emtpy_text_view).getVisibility());
    }
}
