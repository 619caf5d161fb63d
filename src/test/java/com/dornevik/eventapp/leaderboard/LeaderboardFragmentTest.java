/*
 * Drives the leaderboard screen of the full MainActivity against the local StubApiServer in one
 * long test whose steps depend on each other. The positions load only after the login, and the 15
 * s poll and the spinner pick run on the logged-in screen. The participant follow is checked on
 * the server while the detail screen is open and after leaving it. current finds the fragment
 * shown in the main container after each navigation, and following reads the server's followed
 * list for the app's user.
 */
package com.dornevik.eventapp.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.leaderboards.LeaderboardPosition;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class LeaderboardFragmentTest extends AppTestBase {

    /**
     * Drawer → Leaderboards: the list of leaderboards fills the spinner, the positions wait for a
     * login (done in the login dialog the screen opens), then show and refresh every 15 s; another
     * pick loads that leaderboard; a row opens the participant with a follow that ends when the
     * detail is left.
     */
    @Test
    public void leaderboardAfterLoginShowsRefreshesAndOpensParticipant() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.Leaderboards);
        waitFor(() -> current(activity) instanceof LeaderboardFragment);
        View root = current(activity).getView();
        Spinner spinner = root.findViewById(R.id.leaderboard_races_spinner);
        TextView message = root.findViewById(R.id.leaderboard_loading_or_error_text);
        waitFor(() -> spinner.getAdapter() != null && message.getVisibility() == View.VISIBLE
                && message.getText().toString().contains("logged in"));
        assertEquals(5, spinner.getAdapter().getCount());
        assertEquals("Marathon men", ((TextView) spinner.getSelectedView()).getText().toString());

        Button login = root.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        // Runs pending main-thread work so the login dialog fragment is attached and has a view
        // before its fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("").getView();
        ((EditText) dialog.findViewById(R.id.onboarding_login_email)).setText("runner");
        ((EditText) dialog.findViewById(R.id.onboarding_login_password)).setText("secret");
        dialog.findViewById(R.id.onboarding_login_button).performClick();

        ListView list = root.findViewById(R.id.leaderboard_list_view);
        // A visible list with rows shows that the login went through and the first leaderboard
        // loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        assertEquals("Marathon men", ((TextView) root.findViewById(R.id.leaderboard_fragment_race_name_textview)).getText().toString());
        int row = 0;
        while (((LeaderboardPosition) list.getAdapter().getItem(row)).isSection) row++;
        LeaderboardPosition leader = (LeaderboardPosition) list.getAdapter().getItem(row);
        assertEquals(1, leader.Rank);
        assertTrue(leader.Registration.IsMale);

        // the 15 s poll brings a fresh answer
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        // Identity, not equality: a reload brings new position objects, so neither of the first
        // two rows may still be the leader object read before.
        waitFor(() -> list.getAdapter().getCount() > 0 && list.getAdapter().getItem(1) != leader
                && list.getAdapter().getItem(0) != leader);

        // another leaderboard picked in the spinner loads its own positions
        spinner.setSelection(1);
        // The women's board must show its own name and a non-male runner at index 1, proving its
        // positions replaced the men's.
        waitFor(() -> "Marathon women".equals(((TextView) root.findViewById(R.id.leaderboard_fragment_race_name_textview)).getText().toString())
                && list.getAdapter().getCount() > 0 && !((LeaderboardPosition) list.getAdapter().getItem(1)).Registration.IsMale);

        // With a header at index 0, the first runner sits at index 1.
        int first = ((LeaderboardPosition) list.getAdapter().getItem(0)).isSection ? 1 : 0;
        LeaderboardPosition picked = (LeaderboardPosition) list.getAdapter().getItem(first);
        String ext = picked.Registration.ExternalId;
        // Passes the same index as position and id, the values a ListView item click listener
        // receives.
        list.performItemClick(list.getChildAt(first), first, first);
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment);
        assertEquals(picked.Registration.DisplayName,
                ((TextView) current(activity).getView().findViewById(R.id.live_tracking_detail_name)).getText().toString());
        // Local tracking is set once the detail is shown; the server's list is checked by waiting,
        // because it updates asynchronously.
        assertTrue(EventApp.getApp().getLiveTrackingManager().isBeingTracked(ext));
        waitFor(() -> following().contains(ext));

        activity.onBackPressed();
        waitFor(() -> current(activity) instanceof LeaderboardFragment);
        assertFalse(EventApp.getApp().getLiveTrackingManager().isBeingTracked(ext));
        // Leaving the detail screen must end the follow both in the tracking manager and on the
        // server.
        waitFor(() -> !following().contains(ext));
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /** What the stand-in keeps as followed by the logged-in user. */
    private static String following() throws Exception {
        // Query for participant 1001 and the app's user GUID; the raw response text is returned,
        // and callers check it with contains.
        URL url = new URL("http://127.0.0.1:" + StubApiServer.DEFAULT_PORT + "/api/v1/participants/1001/following?userguid="
                + EventApp.getApp().getUserGuid());
        try (InputStream in = url.openStream()) {
            // Reads the whole body and decodes it as UTF-8; try-with-resources closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
