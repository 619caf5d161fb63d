/*
 * Drives the results screen of MainActivity through Robolectric against the local StubApiServer,
 * whose races start eight hours before the tests run. Each test builds a fresh MainActivity, waits
 * for the native-results config flag, and opens the Results menu entry. It then reads adapter
 * rows, clicks headers, rows and buttons, and checks which fragment the main container holds
 * afterwards. Shared helpers find that current fragment, cast rows to ParticipantResult, read the
 * URL last loaded into a browser fragment's WebView, and log in through the onboarding dialog,
 * which search requires.
 */
package com.dornevik.eventapp.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.api.models.results.RaceResults;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BrowserFragment;
import com.dornevik.eventapp.livetracking.fragments.ParticipantDetailFragment;
import com.dornevik.eventapp.livetracking.helpers.LiveTrackingSearchHelper;
import com.dornevik.eventapp.onboarding.fragments.StartOnboardingFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

/**
 * Runs on AppTestBase, which supplies the waitFor polling used between every action and check.
 */
public class ResultsFragmentTest extends AppTestBase {

    /** The event is over: the races started eight hours ago and live tracking has ended. */
    @BeforeClass
    public static void eventOver() {
        // Runs once before any test in the class; 8 * 3600_000L is eight hours in milliseconds, so
        // the server is given a start time eight hours in the past.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 8 * 3600_000L));
    }

    /**
     * Drawer → Results after the event: the finishers by race section, a followed runner who did
     * not finish merged into his race; a section header folds its section and opens the race's
     * page; search (after login) finds a runner by name; "see all results" opens the results page.
     */
    @Test
    public void resultsBySectionWithFollowedRunnerSearchAndPages() throws Exception {
        // setup() takes the activity through create, start and resume, so its fragment manager and
        // drawer entries are usable straight away.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Results entry is only exercised after the config reports native results; the list
        // checks below depend on that mode.
        waitFor(() -> ConfigManager.getInstance().showNativeAppResults());
        // follows a marathon runner who dropped out, as the live tracking search does
        LiveTrackingSearchHelper.findParticipants("id:P10006", true);
        // Waits until the runner is actually tracked, so the results list is built with the
        // followed runner who did not finish already known.
        waitFor(() -> EventApp.getApp().getLiveTrackingManager().isBeingTracked("P10006"));

        // Opens the Results fragment the same way a drawer tap would.
        activity.MenuItemSelected(Navigation.MenuItems.EventResults);
        waitFor(() -> current(activity) instanceof ResultsFragment);
        View root = current(activity).getView();
        ListView list = root.findViewById(R.id.results_list);
        // 35 rows are expected: 3 race headers, 13 marathon finishers, 11 10 km finishers, 7
        // triathlon finishers, and 1 followed runner who did not finish. The marathon header is at
        // 0, its finishers at 1 to 13, and the dropped runner at 14. The 10 km header is at 15,
        // the triathlon header at 27, and the last row at 34.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 + 13 + 11 + 7 + 1);
        ListAdapter rows = list.getAdapter();
        assertEquals("Marathon", ((RaceResults) rows.getItem(0)).RaceName);
        assertEquals("Bram Nieuwenhuis", result(rows, 1).Registration.DisplayName);
        assertEquals("2:09:00", result(rows, 1).DisplayTime);
        // Position 14 follows the 13 marathon finishers, so the followed runner sits at the end of
        // his own race's section.
        ParticipantResult dropped = result(rows, 14);
        assertEquals("Ahmed Willems", dropped.Registration.DisplayName);
        assertEquals(ParticipantResult.ValidityStatus.DidNotFinish, dropped.Validity);
        assertEquals("10 km", ((RaceResults) rows.getItem(15)).RaceName);
        assertEquals("Triathlon sprint", ((RaceResults) rows.getItem(27)).RaceName);
        // A null convertView makes the adapter inflate a fresh row, so the time text read here is
        // what the adapter binds for this result.
        View droppedRow = rows.getView(14, null, list);
        assertEquals("DNF", ((TextView) droppedRow.findViewById(R.id.leaderboard_list_time)).getText().toString());

        // search is refused until the user is logged in
        Toolbar toolbar = root.findViewById(R.id.shared_toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.search_results);
        // Before login, expanding the search action is refused and returns false.
        assertFalse(search.expandActionView());
        logIn(activity);
        assertTrue(search.expandActionView());
        ((SearchView) search.getActionView()).setQuery("koster", false);
        ListView found = root.findViewById(R.id.results_search_list);
        // Two rows appear for the query, with the matching runner at position 1.
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals("Sanne Koster", result(found.getAdapter(), 1).Registration.DisplayName);
        // Back first collapses the search: the search list turns INVISIBLE and the toolbar title
        // returns to the screen's own title, while the fragment stays.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, found.getVisibility());
        assertEquals("Results", activity.getSupportActionBar().getTitle().toString());

        // the 10 km header: its rows fold away and the race's page opens
        View header = rows.getView(15, null, list);
        assertEquals("10 km", ((TextView) header.findViewById(R.id.results_list_section_title)).getText().toString());
        header.performClick();
        // Folding removes the 11 10 km rows and keeps the header: 35 - 11 = 24 rows remain.
        assertEquals(3 + 13 + 7 + 1, rows.getCount());
        waitFor(() -> current(activity) instanceof BrowserFragment);
        // The header click also opens a BrowserFragment on that race's results page.
        assertTrue(loadedUrl(activity).endsWith("/page/results-102"));
        activity.onBackPressed();

        // Back returns to a ResultsFragment, but its view is looked up again rather than reusing
        // root.
        waitFor(() -> current(activity) instanceof ResultsFragment);
        View again = current(activity).getView();
        // The button is awaited because it becomes visible only after the screen has loaded again.
        waitFor(() -> again.findViewById(R.id.results_see_all_results_button).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.results_see_all_results_button).performClick();
        waitFor(() -> current(activity) instanceof BrowserFragment);
        // Unlike the race header, this button leads to the general results page path, with no race
        // suffix.
        assertTrue(loadedUrl(activity).endsWith("/page/results"));
    }

    /** A result row opens that runner's detail in results mode, under the runner's own race. */
    @Test
    public void resultRowsOpenTheRunnersOwnRace() throws Exception {
        // This test follows no runner, so the marathon section has no extra row at its end.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ConfigManager.getInstance().showNativeAppResults());
        activity.MenuItemSelected(Navigation.MenuItems.EventResults);
        waitFor(() -> current(activity) instanceof ResultsFragment);
        ListView tenK = current(activity).getView().findViewById(R.id.results_list);
        // More than 16 rows guarantees that position 15 and the row after it exist.
        waitFor(() -> tenK.getAdapter() != null && tenK.getAdapter().getCount() > 16);
        // With no dropped runner, the 10 km header moves up to 14 and its first finisher sits at
        // 15.
        assertEquals("Thomas Evers", result(tenK.getAdapter(), 15).Registration.DisplayName);
        // performItemClick with a null view triggers the list's item click listener for position
        // 15 with id 15.
        tenK.performItemClick(null, 15, 15);
        // The detail shows the runner under his own race, not under the first race of the list.
        assertEquals("Thomas Evers", finishedCard(activity, "Finished 10 km"));

        // Going back rebuilds the results view, so the ListView is fetched again before the second
        // click.
        activity.onBackPressed();
        waitFor(() -> current(activity) instanceof ResultsFragment);
        ListView marathon = current(activity).getView().findViewById(R.id.results_list);
        waitFor(() -> marathon.getAdapter() != null && marathon.getAdapter().getCount() > 16);
        // Position 1 is the first marathon finisher.
        marathon.performItemClick(null, 1, 1);
        assertEquals("Bram Nieuwenhuis", finishedCard(activity, "Finished Marathon"));
    }

    /** Waits for the detail's finish card to read the header; gives the runner's name shown. */
    private static String finishedCard(MainActivity activity, String header) throws Exception {
        // Waits both for the fragment and for the finish card's header view, since that card can
        // appear after the fragment's view exists.
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment
                && current(activity).getView().findViewById(R.id.participant_activity_card_finish_header_text) != null);
        View detail = current(activity).getView();
        // Pauses 200 ms once so the card's texts have been filled in before they are read.
        waitFor(() -> { Thread.sleep(200); return true; });
        assertEquals(header, ((TextView) detail.findViewById(R.id.participant_activity_card_finish_header_text)).getText().toString());
        // The name comes from the detail's own name view, so the caller can compare it with the
        // clicked row.
        return ((TextView) detail.findViewById(R.id.live_tracking_detail_name)).getText().toString();
    }

    /**
     * Logs in through StartOnboardingFragment shown as a dialog, typing the credentials and
     * pressing its login button.
     */
    static void logIn(MainActivity activity) throws Exception {
        StartOnboardingFragment login = StartOnboardingFragment.newInstance(true);
        login.show(activity.getSupportFragmentManager(), "login");
        // show() commits the fragment transaction asynchronously; idling the main looper runs it
        // so that login.getView() is not null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.getView().findViewById(R.id.onboarding_login_email)).setText("runner");
        ((EditText) login.getView().findViewById(R.id.onboarding_login_password)).setText("secret");
        login.getView().findViewById(R.id.onboarding_login_button).performClick();
        // Returns only once the app reports a logged-in user, so callers can rely on the login
        // state right away.
        waitFor(() -> EventApp.getApp().isLoggedIn());
    }

    /**
     * Only valid for positions holding a ParticipantResult; a header row holds a RaceResults and
     * would throw ClassCastException.
     */
    private static ParticipantResult result(ListAdapter adapter, int position) {
        return (ParticipantResult) adapter.getItem(position);
    }

    /**
     * Reads Robolectric's record of the last URL given to the WebView; this assumes the current
     * fragment is a BrowserFragment.
     */
    private static String loadedUrl(MainActivity activity) {
        WebView web = current(activity).getView().findViewById(R.id.shared_browser_webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * The fragment currently placed in MainActivity's main container, or null when there is none.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }
}
