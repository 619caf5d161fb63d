package com.dornevik.eventapp.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.models.OverviewItemViewModel;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class ReplayManagerTest extends LiveTestBase {

    @Test
    public void aFinishedRaceIsPlayedBack() throws Exception {
        LiveTrackingOverviewFragment overview = overviewAfterTheEvent();
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        assertTrue(texts(row(list, "Thomas Evers")).contains("Finish time 00:31:00"));
        assertTrue(texts(header(list)).startsWith("Replay paused\n"));

        header(list).findViewById(R.id.live_tracking_expired_play_btn).performClick();
        // Pressing play loads positions for the playback time; the row's state reaching STARTED
        // shows that those positions have arrived and been bound.
        waitFor(() -> state(overview, "P10017") == ParticipantSummary.State.STARTED);
        assertTrue(texts(header(list)).startsWith("Replay playing\n"));
        assertTrue(texts(row(list, "Thomas Evers")).contains(" km of 10.0 km"));
        ReplayManager replay = ReplayManager.getInstance();
        Date start = replay.mCurrentPlaybackDate;
        int early = distance(overview, "P10017");

        // At the starting speed one second of looper time moves the playback clock by one minute
        // (60 000 ms), and the progress bar is then expected to read 60.
        advance(1);
        assertEquals(start.getTime() + 60_000, replay.mCurrentPlaybackDate.getTime());
        assertEquals(60, ((ProgressBar) header(list).findViewById(R.id.live_tracking_playback_progressbar)).getProgress());
        LiveTrackingManager manager = EventApp.getApp().getLiveTrackingManager();
        Object before = manager.mGetPositionResponse;
        // Together with the second above, these 14 reach the 15 s poll interval, so a new position
        // answer arrives.
        advance(14);
        waitFor(() -> manager.mGetPositionResponse != before);
        advance(1);
        // Fifteen seconds of looper time are 15 minutes of race time. A runner who finishes 10 km
        // in 31 minutes covers about 323 m a minute, roughly 4.8 km over that span, well above the
        // 3000 m asked for.
        assertTrue(distance(overview, "P10017") > early + 3000);
        assertTrue(texts(row(list, "Thomas Evers")).contains("km of 10.0 km"));
    }

    @Test
    public void speedPauseAndTheEndOfThePlayback() throws Exception {
        LiveTrackingOverviewFragment overview = overviewAfterTheEvent();
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        ReplayManager replay = ReplayManager.getInstance();
        View header = header(list);
        View faster = header.findViewById(R.id.live_tracking_expired_ff_btn);
        View slower = header.findViewById(R.id.live_tracking_expired_rew_btn);

        // Two steps slower give 10x, and four steps faster from there give 600x.
        slower.performClick();
        slower.performClick();
        assertEquals("10x", text(header, R.id.live_tracking_playback_speed_text));
        faster.performClick();
        faster.performClick();
        faster.performClick();
        faster.performClick();
        assertEquals("600x", text(header, R.id.live_tracking_playback_speed_text));

        header.findViewById(R.id.live_tracking_expired_play_btn).performClick();
        waitFor(() -> state(overview, "P10017") != null);
        advance(1);
        Date playing = replay.mCurrentPlaybackDate;
        // A second click on play pauses the replay.
        header(list).findViewById(R.id.live_tracking_expired_play_btn).performClick();
        assertTrue(texts(header(list)).startsWith("Replay paused\n"));
        // At 600x, five looper seconds would move a running clock by 50 minutes, so an unchanged
        // date shows that the pause holds.
        advance(5);
        assertEquals("a paused replay keeps its clock", playing, replay.mCurrentPlaybackDate);

        // Playing on resumes where it stopped and runs to the last finish (the marathon's 7740 s).
        header(list).findViewById(R.id.live_tracking_expired_play_btn).performClick();
        // settle does not move the clock, so resuming alone must not shift the playback date.
        settle();
        assertEquals(playing, replay.mCurrentPlaybackDate);
        // The clock waits while positions at the playback time are loading.
        LiveTrackingManager manager = EventApp.getApp().getLiveTrackingManager();
        // At 600x, the 7740 s up to the last finish take 12.9 s of looper time, so 30 one-second
        // steps leave room. The loop stops as soon as the replay pauses itself at the end.
        for (int second = 0; second < 30 && !replay.playbackIsPaused; second++) {
            advance(1);
            waitFor(() -> !manager.isLoadingDataFromServer);
        }
        assertTrue(replay.playbackIsPaused);
        // 7740 s is 02:09:00, the marathon runner's finish time that is checked below.
        assertTrue(replay.mPlaybackTimeInSeconds >= 7740);
        assertTrue(texts(header(list)).startsWith("Replay paused\n"));
        Date end = replay.mCurrentPlaybackDate;
        // Three more looper seconds show that an ended replay no longer moves its clock.
        advance(3);
        assertEquals(end, replay.mCurrentPlaybackDate);
        assertTrue(texts(row(list, "Bram Nieuwenhuis")).contains("Finish time 02:09:00"));
    }

    @Test
    public void aReplayThatCannotLoadIsPausedAndCanBeStartedAgain() throws Exception {
        LiveTrackingOverviewFragment overview = overviewAfterTheEvent();
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);

        StubApiServer.stop();
        header(list).findViewById(R.id.live_tracking_expired_play_btn).performClick();
        settle();
        assertTrue(ReplayManager.getInstance().playbackIsPaused);
        assertTrue(texts(header(list)).startsWith("Replay paused\n"));

        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 8 * 3600_000L));
        header(list).findViewById(R.id.live_tracking_expired_play_btn).performClick();
        waitFor(() -> state(overview, "P10017") == ParticipantSummary.State.STARTED);
        assertTrue(texts(header(list)).startsWith("Replay playing\n"));
    }

    /** Eight hours after the gun the live-tracking window is over: the overview offers the replay. */
    private static LiveTrackingOverviewFragment overviewAfterTheEvent() throws Exception {
        StubApiServer.start(StubApiServer.DEFAULT_PORT, new Date(new Date().getTime() - 8 * 3600_000L));
        logIn();
        followedEarlier("P10001", "P10017");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        advance(6); // the home screen refreshes the configuration from the server
        // Live tracking must be reported expired before the overview opens, so that the overview
        // offers the replay header.
        waitFor(() -> EventApp.getApp().getLiveTrackingManager().isLiveTrackingExpired());
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        waitFor(() -> texts(list).contains("Finish time 02:09:00") && texts(list).contains("Finish time 00:31:00"));
        // The positions asked for with the followed runners are in, before a play can start the replay.
        waitFor(() -> EventApp.getApp().getLiveTrackingManager().mGetPositionResponse != null);
        return overview;
    }

    /**
     * The first row that shows the text "Replay" is taken as the header; its text starts with the
     * replay's state.
     */
    private static View header(RecyclerView list) {
        return row(list, "Replay");
    }

    private static String text(View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Throws instead of returning null, so a missing row fails the test and names the external id.
     */
    private static OverviewItemViewModel item(LiveTrackingOverviewFragment overview, String externalId) {
        for (OverviewItemViewModel item : overview.mParticipantListAdapter.getItems()) {
            if (item.getRegistration() != null && externalId.equals(item.getRegistration().ExternalId)) return item;
        }
        throw new AssertionError("No row for " + externalId);
    }

    /**
     * Returns null while the row has no position, which the waits after a play click count as not
     * yet started.
     */
    private static ParticipantSummary.State state(LiveTrackingOverviewFragment overview, String externalId) {
        OverviewItemViewModel item = item(overview, externalId);
        return item.livePosition == null || item.livePosition.position == null ? null : item.livePosition.position.getState();
    }

    /**
     * -1 stands for no position yet, as in the live polling test.
     */
    private static int distance(LiveTrackingOverviewFragment overview, String externalId) {
        OverviewItemViewModel item = item(overview, externalId);
        return item.livePosition == null || item.livePosition.position == null ? -1 : item.livePosition.position.distanceFromStartInM;
    }
}
