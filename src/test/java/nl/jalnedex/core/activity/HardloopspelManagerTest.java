package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.ui.controls.ActivityMapView;
import nl.jalnedex.core.viewmodels.EarlierWorkout;
import nl.jalnedex.projectx.events.R;
import stubs.maps.ShadowMapView;

/**
 * The running game: the tiles of assets/hardloopspel/hexagons.json, the tile a run is in, and its
 * standing from the server (GET /android/GetHardloopspelTegelStand of the API stand-in).
 * Tile 5 "Neude" spans longitudes 5.1081 to 5.1170 on latitude 52.0907; tile 10 "Stadsplein" lies
 * east of it.
 */
public class HardloopspelManagerTest extends AppTestBase {

    private static final double LAT = 52.0907;

    private static HardloopspelManager game() {
        return EventApp.getApp().getHardloopspelManager();
    }

    private static RunData run() {
        return EventApp.getApp().getRunData();
    }

    /** Leaves no workout going for the tests that follow in this JVM. */
    @After
    public void closeWorkout() {
        EarlierWorkout.close();
    }

    @Test
    public void runningThroughAHexagonMakesItTheCurrentTileWithItsStanding() throws Exception {
        EarlierWorkout.close();
        EventApp app = EventApp.getApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The tile coaching switch of the settings.
        app.getSettings().setIsEnabledAudioCoachHardloopspel(true);
        WorkoutActivity workout = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        workout.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Eastwards through Neude into Stadsplein, 10 m every 3 s.
        LocationManager lm = app.getSystemService(LocationManager.class);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 45; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(LAT);
            l.setLongitude(5.1110 + i * 0.00015);
            l.setAccuracy(5);
            l.setSpeed(3.4f);
            l.setTime(t0 + i * 3000L);
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The first point loads the tiles in the background; the standings come from the server.
            if (i == 1) waitFor(() -> game().isEnabled());
            if (i == 2) waitFor(() -> game().hasStateForHex(5));
            if (i == 40) waitFor(() -> game().hasStateForHex(10));
            if (i == 30) {
                assertEquals(Integer.valueOf(5), run().currentHardloopspelTegelId);
                HexagonState neude = game().getCurrentHexagonState();
                assertEquals(5, neude.tegelStand.Tegel.Id);
                assertEquals("Neude", neude.tegelStand.Tegel.Naam);
                assertTrue(neude.afstandInTegel > 250);
                assertEquals("Neude", run().getInschrijving().DoelHardloopspelTegel);
            }
        }
        assertEquals(Integer.valueOf(10), run().currentHardloopspelTegelId);
        assertEquals("Stadsplein", game().getCurrentHexagonState().tegelStand.Tegel.Naam);
        assertEquals(7, run().getInschrijving().getDoel());
        assertEquals(10, run().getInschrijving().DoelHardloopspelTegelId);
        // The workout's map shows the current tile, last drawn, as a polygon on its vertices.
        ShadowMapView.Renderer map = ShadowMapView.renderer(((ActivityMapView) workout.findViewById(R.id.activity_map_view)).getMapView());
        List<LatLng> tile = new ArrayList<>();
        for (Coordinate c : game().getCurrentHexagonState().getHexagon().getVertices()) tile.add(new LatLng(c.Latitude, c.Longitude));
        assertEquals(tile, map.shownPolygons().get(map.shownPolygons().size() - 1).points);
    }

    private static void point(double lng, double delta) {
        game().handleNewDataPoint(new DataPoint(LAT, lng, 0, 5, 0, 0, 3), delta);
    }

    @Test
    public void tileRules() throws Exception {
        EventApp app = EventApp.getApp();
        // Switched off and no tile met yet: nothing is looked up.
        point(5.1120, 10);
        point(5.1121, 10);
        assertNull(run().currentHardloopspelTegelId);
        assertTrue(run().hardloopspelTegelState.isEmpty());

        // A distance goal set for the run is kept when tiles are met.
        Inschrijving distanceGoal = new Inschrijving();
        distanceGoal.setDoel(1);
        run().setInschrijving(distanceGoal);
        app.getSettings().setIsEnabledAudioCoachHardloopspel(true);
        game().ensureHardloopspelDataLoaded();
        point(5.1120, 10);
        waitFor(() -> game().hasStateForHex(5));
        point(5.1121, 10);
        point(5.1122, 10);
        assertEquals(20, game().getHexagonState(5).afstandInTegel, 0.001);

        // Into Stadsplein: its standing is loaded, and steps inside it count for it.
        point(5.1175, 10);
        waitFor(() -> game().hasStateForHex(10));
        point(5.1176, 10);
        assertEquals(10, game().getHexagonState(10).afstandInTegel, 0.001);

        // Back into Neude over a GPS jump of 60 m: that step counts for no tile, then Neude's
        // state goes on from where it was.
        point(5.1165, 60);
        assertEquals(Integer.valueOf(5), run().currentHardloopspelTegelId);
        assertEquals(20, game().getHexagonState(5).afstandInTegel, 0.001);
        point(5.1164, 12);
        assertEquals(32, game().getHexagonState(5).afstandInTegel, 0.001);
        assertEquals(1, run().getInschrijving().getDoel());
    }
}
