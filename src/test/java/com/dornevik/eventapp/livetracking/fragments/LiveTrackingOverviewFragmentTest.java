/*
 * Drives the live-tracking overview from MainActivity: logging in from the search, searching by
 * name and by bib, and following one participant or many, up to the limit of 25. It also covers
 * the sponsor banner, the share menu, and the status and no-network panels. Follows are checked in
 * three places using LiveTestBase helpers: the overview's list through tracked(), the server's
 * list through followedOnServer(), and the local file through followedInFile(). Race states depend
 * on the start time passed to StubApiServer.start, and advance is called to let the overview
 * refresh.
 */
package com.dornevik.eventapp.livetracking.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.livetracking.LiveTestBase;
import com.dornevik.eventapp.onboarding.fragments.StartOnboardingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class LiveTrackingOverviewFragmentTest extends LiveTestBase {

    @Test
    public void newUserLogsInSearchesByNameAndBibAndFollowsTwo() throws Exception {
        // The controller is kept so the activity can be paused at the end, before the follows file
        // is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        View screen = overview.getView();
        View search = screen.findViewById(R.id.live_tracking_search_layout_container);

        // Not logged in: the search asks for a login first.
        screen.findViewById(R.id.button_search_participants).performClick();
        settle();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(login instanceof StartOnboardingFragment);
        // The search panel stays closed until the login succeeds.
        assertFalse(search.getVisibility() == View.VISIBLE);
        Dialog dialog = login.getDialog();
        ((EditText) dialog.findViewById(R.id.onboarding_login_email)).setText("runner");
        ((EditText) dialog.findViewById(R.id.onboarding_login_password)).setText("secret");
        dialog.findViewById(R.id.onboarding_login_button).performClick();
        // The wait covers both the login call and the search panel opening afterwards, which
        // happens with no further tap.
        waitFor(() -> EventApp.getApp().isLoggedIn() && search.getVisibility() == View.VISIBLE);

        RecyclerView results = screen.findViewById(R.id.participant_search_list);
        // The query is set without submitting; the result list still updates, as the waits below
        // show.
        overview.mSearchView.setQuery("bram", false);
        // "bram" matches four participants across races; each row shows the name, then race and
        // place on the next line.
        waitFor(() -> results.getAdapter().getItemCount() == 4);
        String shown = texts(results);
        assertTrue(shown, shown.contains("Bram Nieuwenhuis\nMarathon - Amersfoort"));
        assertTrue(shown, shown.contains("Bram Okafor\nTriathlon sprint - Amsterdam"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.live_tracking_search_button_add_all).getVisibility());

        // A number matches by bib: "48" gives one result.
        overview.mSearchView.setQuery("48", false);
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        row(results, "Sanne Koster").performClick();
        settle();
        // Picking a result closes the search panel again, so the next search must reopen it.
        assertFalse(search.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.button_search_participants).performClick();
        overview.mSearchView.setQuery("thomas evers", false);
        waitFor(() -> results.getAdapter().getItemCount() == 1 && texts(results).contains("Thomas Evers"));
        row(results, "Thomas Evers").performClick();

        // Both on the overview, each with its state once positions arrive.
        RecyclerView list = screen.findViewById(R.id.live_tracking_overview_list);
        // Row text depends on positions, which arrive later: one runner is under way with a
        // distance, the other has finished.
        waitFor(() -> texts(row(list, "Sanne Koster")).contains("km of 42.2 km")
                && texts(row(list, "Thomas Evers")).contains("Finished at"));
        assertTrue(texts(row(list, "Sanne Koster")).contains("Bib 48\nExpected finish at"));
        assertEquals(2, list.getAdapter().getItemCount());

        String server = followedOnServer();
        assertTrue(server, server.contains("\"P10002\"") && server.contains("\"P10017\""));
        controller.pause();
        // The file is checked only after pause, where the two follows must have been stored.
        assertEquals(2, followedInFile().size());
        assertTrue(followedInFile().containsAll(java.util.Arrays.asList("P10002", "P10017")));
    }

    @Test
    public void followAllStopsAtTwentyFiveWithAMessage() throws Exception {
        logIn();
        String[] earlier = new String[23];
        // The format "P100%02d" for i + 1 from 1 to 23 gives P10001 up to P10023.
        for (int i = 0; i < 23; i++) earlier[i] = String.format("P100%02d", i + 1);
        followedEarlier(earlier);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        // All 23 earlier follows must be in the overview before the add-all, or the count of free
        // places would differ.
        waitFor(() -> tracked().size() == 23);

        overview.getView().findViewById(R.id.button_search_participants).performClick();
        RecyclerView results = overview.getView().findViewById(R.id.participant_search_list);
        overview.mSearchView.setQuery("bram", false);
        waitFor(() -> results.getAdapter().getItemCount() == 4);
        // Bram Nieuwenhuis (P10001) is followed already and is replaced, not added twice.
        overview.getView().findViewById(R.id.live_tracking_search_button_add_all).performClick();
        settle();

        // Of the four matches, one is followed already, which leaves three new ones for two free
        // places: 23 + 2 = 25. The last match, P10035, is left out, in the list and on the server.
        assertEquals(25, tracked().size());
        boolean lastIn = false;
        for (Registration r : tracked()) lastIn |= "P10035".equals(r.ExternalId);
        assertFalse(lastIn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // texts collects every text in the dialog's decor view, so the message is found without
        // knowing the dialog's layout.
        String message = texts(dialog.getWindow().getDecorView());
        assertTrue(message, message.contains("You can follow at most 25 participants"));
        String server = followedOnServer();
        assertTrue(server, server.contains("\"P10025\"") && server.contains("\"P10029\""));
        assertFalse(server, server.contains("\"P10035\""));
    }

    @Test
    public void sponsorBannerAndShare() throws Exception {
        Intent sponsor = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8732/page/sponsor"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        // Robolectric's package manager gets a browser entry for exactly this ACTION_VIEW URL, so
        // the intent started by the banner resolves.
        shadowOf(EventApp.getApp().getPackageManager()).addResolveInfoForIntent(sponsor, browser);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        settle();

        View banner = current(activity).getView().findViewById(R.id.live_tracking_footer_banner_view);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:8732/page/sponsor", opened.getDataString());

        // Share starts a chooser; the ACTION_SEND intent itself sits inside its EXTRA_INTENT.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the event's name followed by a link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dornevik City Marathon http"));
    }

    @Test
    public void statusMessageCanBeDismissedAndLosingTheNetworkIsShown() throws Exception {
        // Before the gun: the stand-in tells when the marathon starts.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() + 30 * 60_000L));
        logIn();
        followedEarlier("P10001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        View screen = current(activity).getView();
        View status = screen.findViewById(R.id.live_tracking_status_message_panel);
        RecyclerView list = screen.findViewById(R.id.live_tracking_overview_list);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertTrue(texts(status).startsWith("Marathon starts at"));
        assertTrue(texts(row(list, "Bram Nieuwenhuis")).contains("Waiting for the start"));

        status.performClick();
        // The panel disappears at once on the tap, without waiting for a refresh.
        assertEquals(View.GONE, status.getVisibility());
        settle();
        // The time moved on here exceeds the advance(15) that later brings up the no-network
        // panel, so the overview has had at least that much time to show the message again.
        advance(16);
        settle();
        advance(1);
        assertEquals("a dismissed message stays away", View.GONE, status.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) EventApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager now reports a Wi-Fi network that is disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        advance(15);
        View noNetwork = screen.findViewById(R.id.live_tracking_panel_no_connection);
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        // The text ends in a newline because texts ends every text it collects with one.
        assertEquals("No network connection. Positions are not being updated.\n", texts(noNetwork));
    }
}
