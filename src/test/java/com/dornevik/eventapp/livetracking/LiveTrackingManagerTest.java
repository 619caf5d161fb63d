package com.dornevik.eventapp.livetracking;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.OverviewItemViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;

public class LiveTrackingManagerTest extends LiveTestBase {

    @Test
    public void theOverviewIsPolledEveryFifteenSecondsAndItsRowsMove() throws Exception {
        logIn();
        followedEarlier("P10001", "P10002");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        RecyclerView list = overview.getView().findViewById(R.id.live_tracking_overview_list);
        LiveTrackingManager manager = EventApp.getApp().getLiveTrackingManager();
        // A distance of -1 means the row has no position yet, so both rows must have one before
        // the test goes on.
        waitFor(() -> distance(overview, "P10001") > 0 && distance(overview, "P10002") > 0);
        int first = distance(overview, "P10001");
        // Kept by reference, so the asserts below can tell a new poll answer from the old one by
        // identity.
        GetPositionResponse firstAnswer = manager.mGetPositionResponse;

        Thread.sleep(1100); // the runners move on in real time
        advance(14);
        // settle only idles the looper and does not move its clock, so any answer in flight lands
        // while the clock stays short of 15 s.
        settle();
        assertSame("no new poll within 15 s", firstAnswer, manager.mGetPositionResponse);
        advance(1);
        waitFor(() -> manager.mGetPositionResponse != firstAnswer);
        // One more second of looper time passes before the row is read.
        advance(1);
        int next = distance(overview, "P10001");
        assertTrue(first + " -> " + next, next > first);
        String rowText = texts(row(list, "Bram Nieuwenhuis"));
        // Metres become kilometres before formatting, e.g. 5234 m gives 5.234, which
        // Constants.ONE_DECIMAL_FORMAT then formats.
        String km = Constants.ONE_DECIMAL_FORMAT.format(next / 1000.0);
        assertTrue(rowText, rowText.contains(km + " km of 42.2 km"));
        assertNotSame(firstAnswer, manager.mGetPositionResponse);
    }

    /**
     * Returns the distance from the start in metres of the first item with that external id that
     * has a position, or -1 when there is none.
     */
    private static int distance(LiveTrackingOverviewFragment overview, String externalId) {
        for (OverviewItemViewModel item : overview.mParticipantListAdapter.getItems()) {
            if (item.getRegistration() != null && externalId.equals(item.getRegistration().ExternalId)
                    && item.livePosition != null && item.livePosition.position != null) {
                return item.livePosition.position.distanceFromStartInM;
            }
        }
        return -1;
    }
}
