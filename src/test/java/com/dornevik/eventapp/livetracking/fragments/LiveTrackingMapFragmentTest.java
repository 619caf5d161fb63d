package com.dornevik.eventapp.livetracking.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.LiveTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;

/**
 * The host has no Google Play services: the MapView never hands out its GoogleMap, so the course,
 * marker and estimated-position segment are not drawn here. What is checked is the way in.
 */
public class LiveTrackingMapFragmentTest extends LiveTestBase {

    @Test
    public void showOnMapOpensTheMapOfThatParticipant() throws Exception {
        logIn();
        followedEarlier("P10001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        RecyclerView list = current(activity).getView().findViewById(R.id.live_tracking_overview_list);
        waitFor(() -> texts(list).contains("Expected finish at"));
        row(list, "Bram Nieuwenhuis").performClick();
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment
                && current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).getVisibility() == View.VISIBLE);

        current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).performClick();
        settle();
        assertTrue(current(activity) instanceof LiveTrackingMapFragment);
        LiveTrackingMapFragment map = (LiveTrackingMapFragment) current(activity);
        assertEquals("U5YFDV", map.getArguments().getString(LiveTrackingMapFragment.KEY_CHIPCODE));
        assertNotNull(map.getView().findViewById(R.id.track_racer_detail_map_view));
        advance(2); // positions keep arriving while the map is shown

        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof ParticipantDetailFragment);
    }
}
