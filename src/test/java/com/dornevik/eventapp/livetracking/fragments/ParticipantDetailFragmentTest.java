/*
 * Opens a followed participant's detail from the live-tracking overview and checks several things:
 * its cards in each race state, what stays when results cannot be fetched, and its notification,
 * share and unfollow actions. openOverview and open navigate and wait for the data to load. shows
 * and screenTexts lay out the current fragment's view and read all its texts as newline-separated
 * lines, which the assertions match. Race states come from the start time given to
 * StubApiServer.start, relative to the current time.
 */
package com.dornevik.eventapp.livetracking.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.LiveTestBase;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.notifications.NotificationSettingHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class ParticipantDetailFragmentTest extends LiveTestBase {

    @Test
    public void tappingAFollowedRunnerShowsTheLiveCards() throws Exception {
        logIn();
        followedEarlier("P10001");
        MainActivity activity = openOverview();

        open(activity, "Bram Nieuwenhuis");
        waitFor(() -> shows(activity, "Splits"));
        String detail = screenTexts(activity);
        // The header lines come first and in this order, so a prefix check pins down their layout.
        assertTrue(detail, detail.startsWith("BN\nBram Nieuwenhuis\nBib 11 NL\n"));
        assertTrue(detail, detail.contains("Following\n"));
        assertTrue(detail, detail.contains("Taking part in Marathon\n"));
        // A runner under way shows distance done out of the marathon's 42.2 km, followed by the
        // expected finish.
        assertTrue(detail, detail.contains(" km of 42.2 km\nExpected finish\n"));
        assertTrue(detail, detail.contains("Half\n"));
        assertEquals(View.VISIBLE, current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).getVisibility());
    }

    @Test
    public void theCardsFollowTheRaceState() throws Exception {
        // Ten minutes after the marathon's gun: the 10 km is over, the triathlon not started.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 10 * 60_000L));
        logIn();
        // Three participants in different races are opened one after another, with Back in
        // between.
        followedEarlier("P10017", "P10010", "P10029");
        MainActivity activity = openOverview();

        open(activity, "Thomas Evers");
        waitFor(() -> shows(activity, "Finished 10 km\n00:31:00\n"));
        assertTrue(screenTexts(activity).contains("Splits"));
        // Back returns to the overview, where open looks up the next row.
        activity.onBackPressed();

        open(activity, "Ahmed Peters");
        waitFor(() -> shows(activity, "Did not start"));
        // A participant who did not start gets no splits card.
        assertFalse(shows(activity, "Splits"));
        activity.onBackPressed();

        open(activity, "Bram Okafor");
        waitFor(() -> shows(activity, "Taking part in Triathlon sprint\n"));
        assertEquals(View.VISIBLE, current(activity).getView().findViewById(R.id.text_view_hours).getVisibility());
        // While the triathlon has not started, the hours field is shown and the map button stays
        // hidden.
        assertEquals(View.GONE, current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).getVisibility());

        // The triathlon gets under way: the same screen turns to the multi-sport cards.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 60 * 60_000L));
        // After the server restarts with an earlier start, advance lets the open detail refresh
        // without being reopened.
        advance(15);
        waitFor(() -> shows(activity, "Transition 1"));
        assertTrue(screenTexts(activity).contains("Swim exit\n"));
        // After the switch the hours field is gone from the view tree altogether, not just hidden,
        // and the map button appears.
        assertEquals(null, current(activity).getView().findViewById(R.id.text_view_hours));
        assertEquals(View.VISIBLE, current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).getVisibility());
    }

    /** After the event, a finished runner whose results cannot be had (the server is gone): his live cards stay. */
    @Test
    public void aFinishedRunnerWithoutResultsKeepsHisLiveCards() throws Exception {
        // Eight hours after the gun, every race is over.
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 8 * 3600_000L));
        logIn();
        followedEarlier("P10017");
        MainActivity activity = openOverview();
        // the configuration kept from the app's start is read anew, as on each return to the event list
        ConfigManager.getInstance().forceApiCallToRefreshConfigCache();
        advance(5);
        // Results only come into play once the refreshed configuration turns them on; the server
        // is stopped only after that, so fetching results fails.
        waitFor(() -> ConfigManager.getInstance().showNativeAppResults());
        StubApiServer.stop();

        open(activity, "Thomas Evers");
        waitFor(() -> shows(activity, "Splits"));
        // Even without the server, the detail keeps the finished card and the splits it had from
        // live tracking.
        assertTrue(shows(activity, "Finished 10 km\n00:31:00\n"));
    }

    @Test
    public void notificationsShareAndUnfollow() throws Exception {
        logIn();
        followedEarlier("P10001", "P10002");
        Registration elsewhere = new Registration();
        elsewhere.EventId = 2002;
        elsewhere.ExternalId = "P20001";
        // A follow saved under another event, 2002, is used to check that unfollowing here leaves
        // it alone.
        LiveTrackingSettings.saveFollowingRegistrations(EventApp.getApp(), java.util.Collections.singletonList(elsewhere), 2002);
        MainActivity activity = openOverview();
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        open(activity, "Bram Nieuwenhuis");
        View detail = current(activity).getView();

        detail.findViewById(R.id.participant_activity_button_notification).performClick();
        settle();
        assertEquals("You will get notifications about Bram Nieuwenhuis.", ShadowToast.getTextOfLatestToast());
        assertTrue(NotificationSettingHelper.notificationsEnabled(EventApp.getApp(), "P10001"));
        // Turning notifications on keeps the participant in the server's follow list.
        assertTrue(followedOnServer().contains("\"P10001\""));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared link points at event 1001's live-tracking page for the participant's chip
        // code.
        assertEquals("http://127.0.0.1:8732/event/1001/livetracking?chipcode=U5YFDV", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Follow Bram Nieuwenhuis live at Dornevik City Marathon", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // The follow button on a followed participant unfollows, and the screen returns to the
        // overview.
        detail.findViewById(R.id.live_tracking_detail_follow_button).performClick();
        settle();
        advance(1);
        // The overview fragment is the same instance as before, not a new one.
        assertEquals(overview, current(activity));
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(texts(list).contains("Bram Nieuwenhuis"));
        // The file now holds only the remaining follow, P10002.
        assertEquals(java.util.Collections.singletonList("P10002"), followedInFile());
        assertFalse(followedOnServer().contains("\"P10001\""));
        // the follow in the app's other event stays
        assertEquals(1, LiveTrackingSettings.getFollowingRegistrations(2002).size());
    }

    @Test
    public void unfollowFromAScreenOpenedByExternalId() throws Exception {
        logIn();
        followedEarlier("P10001", "P10002");
        MainActivity activity = openOverview();
        // As a live-update notification (or the bib-claim wizard) opens a participant: a fresh copy
        // of the registration from the server.
        activity.followParticipantFromExternalId("P10002");
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment && shows(activity, "Sanne Koster"));
        assertTrue(shows(activity, "Following"));

        // The detail holds a fresh copy of the registration, not the one in the followed list.
        // Unfollowing still removes the matching entry, so the match is by external id rather than
        // by object identity.
        current(activity).getView().findViewById(R.id.live_tracking_detail_follow_button).performClick();
        settle();
        assertEquals(1, tracked().size());
        assertEquals("P10001", tracked().get(0).ExternalId);
        assertEquals(java.util.Collections.singletonList("P10001"), followedInFile());
    }

    /**
     * Waits until the overview has loaded as many followed participants as the file holds, so each
     * test starts with all earlier follows present; settle then lets pending UI work finish.
     */
    private static MainActivity openOverview() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        int expected = followedInFile().size();
        waitFor(() -> tracked().size() == expected);
        settle();
        return activity;
    }

    /**
     * Rows load asynchronously, so the wait for the name comes before the click. The final wait
     * also checks the fragment type, because the name is shown in the overview as well.
     */
    private static void open(MainActivity activity, String name) throws Exception {
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        waitFor(() -> texts(list).contains(name));
        row(list, name).performClick();
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment && shows(activity, name));
    }

    private static boolean shows(MainActivity activity, String text) {
        return screenTexts(activity).contains(text);
    }

    /**
     * It reads the view anew on each call, so a waitFor on shows sees the texts as they change.
     */
    private static String screenTexts(MainActivity activity) {
        View v = current(activity).getView();
        layout(v);
        return texts(v);
    }
}
