/*
 * These tests record a run on WorkoutActivity with the simulated Gps from WorkoutTestSupport,
 * press finish, and build ActivitySaveActivity from the intent the workout screen started for a
 * result. Each test starts from a fresh process and a logged-in user. It also notes how many
 * workouts the StubApiServer already holds for that user, so savedNow returns only the workouts
 * this test added. Most tests reach the save screen through recordAndStop, which must run first
 * because it fills workout and saveRequest. The tests then check what reaches the server, the
 * local backup and the run state: after a normal save, after an edited time, with share toggles,
 * and when saving while the server is down, followed by a later save from Settings.
 */
package com.dornevik.eventapp.activities;

import static com.dornevik.eventapp.WorkoutTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RatingBar;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.WorkoutTestSupport;
import com.dornevik.eventapp.WorkoutTestSupport.Gps;
import com.dornevik.eventapp.fragments.activity.ActivitySaveDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.core.viewmodels.SocialConnectViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.GenericModel;
import nl.sybelix.common.api.models.UserProfileUpdate;
import nl.sybelix.common.fragments.BrowserDialog;
import nl.sybelix.common.ui.TimeWithSecondsPicker;
import stubs.api.StandInRecords;
import stubs.api.StubApiServer;

/**
 * Saving a recorded workout: the save screen that the workout screen opens on stop.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class ActivitySaveActivityTest extends AppTestBase {
    // Guid returned by the login in setUp; used to read this user's workouts from StandInRecords
    // and to check the guid in URLs the app opens.
    private String userGuid;
    /** workouts the stand-in kept before this test (it runs for the whole class) */
    private int before;
    // Workout screen from the latest recordAndStop; later checked for the result it receives and
    // the home screen it starts.
    private WorkoutActivity workout;
    // Intent the workout screen started for a result when it was stopped; reused to build extra
    // save screens and to hand the result back to the workout screen.
    private ShadowActivity.IntentForResult saveRequest;

    @Before
    public void setUp() throws Exception {
        WorkoutTestSupport.freshProcess();
        userGuid = WorkoutTestSupport.login();
        before = StandInRecords.workouts(userGuid).size();
    }

    /** Leaves no workout state behind for the tests that share this sandbox. */
    @After
    public void tearDown() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    // Returns a subList view of the user's workouts from index before onward, so a single new save
    // gives a one-element list. This holds only while the server appends new workouts after the
    // ones it already had.
    private List<Map<String, Object>> savedNow() throws Exception {
        List<Map<String, Object>> all = StandInRecords.workouts(userGuid);
        return all.subList(before, all.size());
    }

    /** Records a run of the given seconds at 3 m/s and stops it; returns the save screen. */
    private ActivitySaveActivity recordAndStop(int seconds) throws Exception {
        Gps gps = new Gps();
        workout = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        // Feeds the GPS before Start is pressed; the 40-second test expects exactly 40 data
        // points, so these updates are not part of the saved run.
        gps.run(3, 1);
        workout.findViewById(R.id.btnStart).performClick();
        gps.run(seconds, 3);
        workout.findViewById(R.id.finish_panel).performClick();
        // The save screen is started for a result, so the shadow records it here rather than
        // launching it; the save screen is then built by hand from the same intent.
        saveRequest = shadowOf(workout).getNextStartedActivityForResult();
        ActivitySaveActivity save = Robolectric.buildActivity(ActivitySaveActivity.class, saveRequest.intent).setup().get();
        // both share checks answered by the stand-in
        waitFor(() -> SocialConnectViewModel.getInstance(save).getfacebookState() != SocialConnectViewModel.STATE_CHECKING
                && SocialConnectViewModel.getInstance(save).gettwitterState() != SocialConnectViewModel.STATE_CHECKING);
        return save;
    }

    // Full save path: the rating and comments set on the save screen, the summary values and the
    // per-second data points as stored on the server, and how the run state and backup end up
    // afterwards.
    @Test
    public void aRecordedRunIsSavedAndReadBackWithItsDataPoints() throws Exception {
        ActivitySaveActivity save = recordAndStop(40);
        EventApp app = WorkoutTestSupport.app();
        // The run is backed up locally from the moment it stops, so a failed save cannot lose it.
        assertTrue("kept locally until saved", app.getBackupManager().hasBackup());

        ((RatingBar) save.findViewById(R.id.ratingEMI)).setRating(4);
        save.findViewById(R.id.btnCommentaar).performClick();
        // Runs the posted fragment transaction so the comments dialog fragment is attached before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ActivitySaveDialogFragment comments = comments(save);
        ((EditText) comments.getView().findViewById(R.id.txtCommentaarInput)).setText("Easy along the canal");
        comments.getView().findViewById(R.id.save_comments_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the dialog's save button removes the fragment from the activity.
        assertFalse(comments.isAdded());

        save.findViewById(R.id.btnOpslaan).performClick();
        // The save goes over the network, so the test polls until the screen finishes instead of
        // asserting at once.
        waitFor(save::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());

        List<Map<String, Object>> saved = savedNow();
        assertEquals(1, saved.size());
        Map<String, Object> w = saved.get(0);
        assertEquals(40, w.get("TijdInSecondes"));
        // 40 s at 3 m/s gives 120 m; a tolerance of 2 m allows for the GPS steps.
        assertEquals(120, (int) (Integer) w.get("AfstandInMeters"), 2);
        assertEquals("Easy along the canal", w.get("opmerkingen"));
        // A rating of 4 on the RatingBar arrives on the server as emi 8.
        assertEquals(8, w.get("emi"));
        assertEquals(app.getSettings().getActiviteit(), w.get("activiteit"));
        // one data point a second: afstand:tijd:lat:lon:alt:hr:acc:cadence;
        String[] points = ((String) w.get("metingen")).split(";");
        // One point per recorded second: 40 s gives 40 points separated by ";".
        assertEquals(40, points.length);
        // The first point is at time 1 with distance 2; the last is at time 40 with a three-digit
        // distance near 120. Heart rate is empty in both and accuracy is 5.0.
        assertTrue(points[0], points[0].matches("2:1:52\\.09\\d+:5\\.1214:3::5\\.0:0"));
        assertTrue(points[39], points[39].matches("1\\d\\d:40:52\\.09\\d+:5\\.1214:3::5\\.0:0"));

        // The run is cleared and its backup gone; the workout screen hands over to the home screen
        assertTrue(app.getRunData().isStopped());
        assertEquals(0, app.getRunData().getRunningTime());
        assertFalse(app.getBackupManager().hasBackup());
        // Robolectric does not return results on its own, so the RESULT_OK the save screen set is
        // passed to the workout screen by hand.
        shadowOf(workout).receiveResult(saveRequest.intent, Activity.RESULT_OK, null);
        Intent home = shadowOf(workout).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The workout screen hands MainActivity a page to open whose URL carries this user's guid.
        assertTrue(home.getStringExtra("openBrowser").contains("userguid=" + userGuid));
        assertTrue(workout.isFinishing());
    }

    // Returns the first ActivitySaveDialogFragment attached to the save screen, or null when none
    // is attached.
    private static ActivitySaveDialogFragment comments(ActivitySaveActivity save) {
        for (Fragment f : save.getSupportFragmentManager().getFragments()) {
            if (f instanceof ActivitySaveDialogFragment) return (ActivitySaveDialogFragment) f;
        }
        return null;
    }

    /** Turned while the comments dialog is open: the rebuilt save screen comes back without it, and it opens again. */
    @Test
    public void theCommentsDialogClosesWhenTheScreenIsRebuilt() throws Exception {
        // Records a short run only to obtain saveRequest; the screen recordAndStop returns is not
        // used here.
        recordAndStop(5);
        // A second save screen is built from the same intent through a controller, so that it can
        // be recreated.
        ActivityController<ActivitySaveActivity> controller = Robolectric.buildActivity(ActivitySaveActivity.class, saveRequest.intent).setup();
        controller.get().findViewById(R.id.btnCommentaar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(comments(controller.get()));

        // recreate tears the activity down and builds a new one, as a rotation does;
        // controller.get() then returns the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ActivitySaveActivity save = controller.get();
        // The rebuilt screen comes back without the comments dialog.
        assertNull(comments(save));
        save.findViewById(R.id.btnCommentaar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reopened dialog still closes through its own save button.
        comments(save).getView().findViewById(R.id.save_comments_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(comments(save));
    }

    // Edit-time flow: the toolbar menu item, the duration picker, the done button, and the time
    // that is finally saved.
    @Test
    public void theTimeEditedFromTheMenuIsWhatIsSaved() throws Exception {
        ActivitySaveActivity save = recordAndStop(30);
        Toolbar toolbar = (Toolbar) save.findViewById(R.id.activity_save_toolbar);
        MenuItem editTime = toolbar.getMenu().findItem(R.id.action_edit_time);
        assertNotNull("the edit-time item is in the save screen's menu", editTime);
        // Fires the menu item as a tap would; true means some handler consumed it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_edit_time, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Button duration = (Button) save.findViewById(R.id.btnDuur);
        // 30 s is shown as minutes and seconds, "00:30".
        assertEquals("00:30", duration.getText().toString());
        duration.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker dialog's layout is searched for the TimeWithSecondsPicker, whose children
        // hold the wheels.
        ViewGroup wheels = findPicker(picker.getWindow().getDecorView());
        // 0:42:15 instead of the recorded 30 s (the watch was left running, say)
        ((NumberPicker) wheels.getChildAt(2)).setValue(42);
        ((NumberPicker) wheels.getChildAt(4)).setValue(15);
        // Children 2 and 4 are the wheels that end up as the minutes and seconds of the button
        // text; confirming gives "42:15" with no hours part shown.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42:15", duration.getText().toString());

        save.findViewById(R.id.btnEditTimeDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save.findViewById(R.id.btnOpslaan).performClick();
        waitFor(save::isFinishing);
        assertEquals(1, savedNow().size());
        Map<String, Object> saved = savedNow().get(0);
        // 42 × 60 + 15 = 2535 s replaces the recorded 30 s.
        assertEquals(42 * 60 + 15, saved.get("TijdInSecondes"));
        // The distance stays at the recorded 30 s × 3 m/s = 90 m; editing the time does not
        // rescale it.
        assertEquals(90, (int) (Integer) saved.get("AfstandInMeters"), 2);
    }

    // Depth-first search of the view tree that returns the first TimeWithSecondsPicker found, or
    // null when there is none.
    private static ViewGroup findPicker(View view) {
        if (view instanceof TimeWithSecondsPicker) return (ViewGroup) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewGroup found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // Share toggles: Facebook is connected by a stored token and Twitter is not. A checked toggle
    // for an unconnected service blocks the save until a connect flow succeeds.
    @Test
    public void aShareToggleIsOnlyHonouredWithAValidConnection() throws Exception {
        // Facebook: the publish token reaches the server as after a Facebook login
        List<UserProfileUpdate> updates = new ArrayList<>();
        // The token is stored before the run is recorded, so the connection check the save screen
        // runs on open already finds it.
        updates.add(new UserProfileUpdate(UserProfileUpdate.UserProfileField.FacebookAccessToken, "fb-publish-token"));
        final boolean[] synced = new boolean[1];
        AccountServiceApi.UpdateUserProfile(updates, new ApiCallback<GenericModel>() {
            @Override
            public void onSuccess(GenericModel data) {
                synced[0] = data.IsOk;
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        // Waits for the server to confirm the profile update; onFailure leaves the flag false.
        waitFor(() -> synced[0]);

        ActivitySaveActivity save = recordAndStop(20);
        View root = save.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.activity_save_toggle_share_facebook).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.facebook_button_retry).getVisibility());
        // Twitter is not connected: retry, no toggle
        assertEquals(View.VISIBLE, root.findViewById(R.id.twitter_button_retry).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.activity_save_toggle_share_twitter).getVisibility());

        // A Twitter toggle left on without a valid connection refuses the save
        ((CompoundButton) root.findViewById(R.id.activity_save_toggle_share_facebook)).setChecked(true);
        ((CompoundButton) root.findViewById(R.id.activity_save_toggle_share_twitter)).setChecked(true);
        // The Twitter toggle is hidden but still checked, and that checked state is what the save
        // looks at.
        save.findViewById(R.id.btnOpslaan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(WorkoutTestSupport.texts(refused.getWindow().getDecorView()).contains("Je bent niet ingelogd met Twitter"));
        // Gives a save that wrongly started time to reach the server before the test asserts that
        // nothing was stored.
        Thread.sleep(300);
        assertEquals(0, savedNow().size());
        assertFalse(save.isFinishing());
        // The neutral button dismisses the refusal and leaves the save screen open.
        refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // Retry opens the connect page; when it reports success the toggle shows, and the save goes
        save.findViewById(R.id.twitter_button_retry).performClick();
        // Runs the queued work so the browser dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        BrowserDialog connect = (BrowserDialog) ShadowDialog.getLatestDialog();
        WebView page = (WebView) connect.findViewById(nl.sybelix.common.R.id.browser_dialog_webview);
        // The connect page is opened for this user's guid.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/twitter/starttwitterconnect?userguid=" + userGuid));
        // The redirect to the success page is simulated by calling the page's WebViewClient
        // directly; this closes the dialog and updates the Twitter state.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.app-host.example/twitter/twitterconnectsuccess?oauth_token=t");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connect.isShowing());
        assertEquals(View.VISIBLE, root.findViewById(R.id.activity_save_toggle_share_twitter).getVisibility());

        save.findViewById(R.id.btnOpslaan).performClick();
        waitFor(save::isFinishing);
        assertEquals(1, savedNow().size());
    }

    // Idles the main looper before reading the latest dialog, so a dialog posted in the meantime
    // is shown. Inside waitFor it is evaluated again on each poll.
    private static AlertDialog latestAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // True only for a dialog that exists, is showing, and has the exact text among the texts of
    // its views.
    private static boolean says(AlertDialog dialog, String text) {
        return dialog != null && dialog.isShowing() && WorkoutTestSupport.texts(dialog.getWindow().getDecorView()).contains(text);
    }

    // Offline save: the run and its backup survive a failed save, Settings offers the backup, and
    // the backup is only cleared once a save from there succeeds.
    @Test
    public void aRunSavedWhileTheServerIsDownIsKeptAndSavedLaterFromSettings() throws Exception {
        ActivitySaveActivity save = recordAndStop(25);
        EventApp app = WorkoutTestSupport.app();
        // Stops the server so the save request fails.
        StubApiServer.stop();

        save.findViewById(R.id.btnOpslaan).performClick();
        waitFor(() -> says(latestAlert(), save.getString(R.string.workout_save_failed_title)));
        assertFalse(save.isFinishing());
        // The failed save leaves the run's 25 s in place.
        assertEquals(25, app.getRunData().getRunningTime());
        assertTrue(app.getBackupManager().hasBackup());

        // Settings: the backup entry offers the kept workout
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The deprecated android.preference API is used to look up the backup entry by its key
        // string.
        @SuppressWarnings("deprecation")
        Preference entry = settings.findPreference(settings.getString(R.string.settings_info_restore_backup_key));
        assertEquals(settings.getString(R.string.settings_save_local_backup), entry.getTitle().toString());

        // Still offline: the prompt's save fails and the backup stays
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        // Calling the click listener directly opens the prompt; latestAlert idles first so the
        // prompt is showing.
        AlertDialog prompt = latestAlert();
        assertTrue(says(prompt, settings.getString(nl.sybelix.common.R.string.shared_save_backup_dialog_message)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> says(latestAlert(), settings.getString(nl.sybelix.common.R.string.shared_save_backup_failure_dialog_message)));
        assertTrue(app.getBackupManager().hasBackup());

        // Back online: saved from the prompt, with its data points, and the backup is gone
        StubApiServer.start(StubApiServer.DEFAULT_PORT);
        // Counts from the first record again: the assertions below expect the restarted server to
        // hold only this one workout.
        before = 0;
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> says(latestAlert(), settings.getString(nl.sybelix.common.R.string.shared_save_backup_success_dialog_message)));
        List<Map<String, Object>> saved = savedNow();
        assertEquals(1, saved.size());
        assertEquals(25, saved.get(0).get("TijdInSecondes"));
        // The backup kept all 25 data points, one per second.
        assertEquals(25, ((String) saved.get(0).get("metingen")).split(";").length);
        assertFalse(app.getBackupManager().hasBackup());
    }
}
