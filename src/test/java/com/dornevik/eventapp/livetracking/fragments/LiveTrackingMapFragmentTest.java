/*
 * Follows one participant and checks two maps: the map embedded in the live-tracking overview, and
 * the participant's own LiveTrackingMapFragment, reached from the detail screen, before going
 * back. ShadowMapView.renderer exposes what the app drew on a MapView: markers by title, shown
 * lines, UI settings and the camera. assertOnCourse then measures each marker's position against
 * the decoded route of race 101.
 */
package com.dornevik.eventapp.livetracking.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.LiveTestBase;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.maps.ShadowMapView;

/**
 * The live-tracking maps, drawn through the map renderer stand-in (stubs.maps.ShadowMapView): the
 * overview's map and a participant's own map place the followed runner on the course.
 */
public class LiveTrackingMapFragmentTest extends LiveTestBase {

    @Test
    public void showOnMapOpensTheMapOfThatParticipant() throws Exception {
        logIn();
        followedEarlier("P10001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Race 101's summary also carries the encoded path that assertOnCourse decodes, so it must
        // be loaded before any position is checked.
        waitFor(() -> EventRacesHelper.getRaceSummary(101) != null); // the home screen has loaded the races
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        RecyclerView list = current(activity).getView().findViewById(R.id.live_tracking_overview_list);
        waitFor(() -> texts(list).contains("Expected finish at"));
        // The overview's map gets its map: the runner's marker on the marathon's course, which is drawn
        ShadowMapView.Renderer overview = ShadowMapView.renderer(current(activity).getView().findViewById(R.id.track_racer_detail_map_view));
        // The check waits until both the runner's marker and more than one drawn line exist on the
        // overview's map.
        runUntil(() -> overview.marker("Bram Nieuwenhuis") != null && overview.shownLines().size() > 1);
        assertOnCourse(overview.marker("Bram Nieuwenhuis").position);

        row(list, "Bram Nieuwenhuis").performClick();
        // The map button can still be hidden when the detail first appears, so the wait includes
        // its visibility.
        waitFor(() -> current(activity) instanceof ParticipantDetailFragment
                && current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).getVisibility() == View.VISIBLE);

        current(activity).getView().findViewById(R.id.participant_activity_button_show_on_map).performClick();
        settle();
        assertTrue(current(activity) instanceof LiveTrackingMapFragment);
        LiveTrackingMapFragment map = (LiveTrackingMapFragment) current(activity);
        // The map fragment identifies the participant by chip code in its arguments;
        // ParticipantDetailFragmentTest finds the same code in the share link.
        assertEquals("U5YFDV", map.getArguments().getString(LiveTrackingMapFragment.KEY_CHIPCODE));
        MapView mapView = map.getView().findViewById(R.id.track_racer_detail_map_view);
        assertNotNull(mapView);
        ShadowMapView.Renderer detail = ShadowMapView.renderer(mapView);
        runUntil(() -> detail.marker("Bram Nieuwenhuis") != null); // positions keep arriving while the map is shown
        settle();
        // uiSettings records each map setting by name; the detail map turns the my-location button
        // off.
        assertEquals(false, detail.uiSettings.get("MyLocationButtonEnabled"));
        ShadowMapView.DrawnMarker runner = detail.marker("Bram Nieuwenhuis");
        assertNotNull(runner);
        assertOnCourse(runner.position);
        // The camera is centred exactly on the runner's marker, not merely near it.
        assertEquals(runner.position, detail.camera.target);

        // Back pops the map fragment and returns to the detail it was opened from.
        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof ParticipantDetailFragment);
    }

    /** Within 20 m of the marathon's route (its segments, in metres on a local plane). */
    private static void assertOnCourse(LatLng position) {
        // For each route segment the position becomes the origin, and longitude differences are
        // multiplied by cos(latitude) so both axes are in degrees of latitude. t is the projection
        // of the origin onto the segment, clamped to [0, 1] so the nearest point stays on the
        // segment or at one of its ends. That distance times 111_320 (metres per degree) is the
        // minimum kept over all segments. Example: a point 0.0001° of latitude beside a
        // north–south segment is about 11 m away and passes.
        List<LatLng> route = PolylineUtil.decodePoly(EventRacesHelper.getRaceSummary(101).PathEncoded);
        double cos = Math.cos(Math.toRadians(position.latitude)), nearest = Double.MAX_VALUE;
        for (int i = 1; i < route.size(); i++) {
            double ax = (route.get(i - 1).longitude - position.longitude) * cos, ay = route.get(i - 1).latitude - position.latitude;
            double bx = (route.get(i).longitude - position.longitude) * cos, by = route.get(i).latitude - position.latitude;
            double dx = bx - ax, dy = by - ay;
            double t = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
            nearest = Math.min(nearest, Math.hypot(ax + t * dx, ay + t * dy) * 111_320);
        }
        // The failure message carries the position and its measured distance, so a miss shows how
        // far off the marker was.
        assertTrue(position + " is " + nearest + " m from the course", nearest < 20);
    }
}
