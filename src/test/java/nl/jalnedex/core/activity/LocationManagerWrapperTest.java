package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.WorkoutTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import nl.jalnedex.core.BaseAppSettings;

/**
 * Which GPS fixes count for the run: the plausibility checks of the location wrapper, fed through
 * the framework's location manager.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class LocationManagerWrapperTest extends AppTestBase {
    private EventApp app;
    private LocationManager manager;
    private RunData runData;
    private final long t0 = 1_800_000_000_000L;

    @Before
    public void setUp() throws Exception {
        WorkoutTestSupport.freshProcess();
        app = WorkoutTestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        runData = app.getRunData();
    }

    /** Leaves no workout state behind for the tests that share this sandbox. */
    @After
    public void tearDown() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    private void startTracking(String errorCorrection) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BaseAppSettings.SETTINGS_ErrorCorrectionLevel, errorCorrection).commit();
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        app.startGpsTracking(owner);
    }

    /** A fix the given metres north of the start, the given seconds after the first one. */
    private void fix(double metres, double seconds, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.0907 + metres / 111_257d);
        l.setLongitude(5.1214);
        l.setAccuracy(accuracy);
        l.setSpeed(3);
        l.setTime(t0 + Math.round(seconds * 1000));
        shadowOf(manager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void zeroFix(double seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setAccuracy(5);
        l.setTime(t0 + Math.round(seconds * 1000));
        shadowOf(manager).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void implausibleFixesAreLeftOut() {
        startTracking("off");
        runData.start();
        fix(0, 0, 5);
        assertEquals("the first fix only seeds", 0, runData.getDistance());
        fix(3, 1, 5);
        assertEquals(3, runData.getDistance());
        assertTrue(app.getLocationManager().hasSignal());

        fix(3, 2, 5);
        assertEquals("the same position again", 3, runData.getDistance());
        fix(6, 3, -1);
        assertEquals("negative accuracy", 3, runData.getDistance());
        fix(9, 4, 5);
        assertEquals(9, runData.getDistance());
        fix(10, 4.5, 5);
        assertEquals("less than 0.9 s after the last used fix", 9, runData.getDistance());
        fix(12, 5, 5);
        assertEquals(12, runData.getDistance());
        zeroFix(6);
        fix(512, 7, 5);
        assertEquals("0,0 and a 500 m jump in a second", 12, runData.getDistance());
        fix(515, 8, 5);
        fix(15, 9, 5);
        fix(18, 10, 5);
        assertEquals("back on track", 18, runData.getDistance());
        assertEquals(4, DataPointSafe.getListSize());

        // Paused: fixes are followed but not counted
        runData.pause();
        fix(21, 11, 5);
        fix(24, 12, 5);
        assertEquals(18, runData.getDistance());
        assertEquals(4, DataPointSafe.getListSize());
    }

    @Test
    public void aFirstJumpOfMoreThan100MetresIsRefusedAndTheKalmanFilterPullsInAPoorFix() {
        startTracking("off");
        runData.start();
        fix(0, 0, 5);
        // a poor fix 150 m away: its accuracy would allow it, the start-up rule does not
        fix(150, 1, 200);
        assertEquals(0, runData.getDistance());
        assertFalse(app.getLocationManager().hasSignal());
        fix(153, 2, 200);
        assertTrue(app.getLocationManager().hasSignal());
        assertEquals(3, runData.getDistance());

        // Error correction "normal" (the default): after 10 s without fixes (so any speed is
        // taken) a fix 43 m on with a 60 m accuracy moves the filtered position only a little
        app.stopGpsTracking();
        runData.reset();
        startTracking("normal");
        runData.start();
        fix(0, 10, 5);
        fix(3, 11, 5);
        fix(6, 12, 5);
        int before = runData.getDistance();
        fix(49, 22, 60);
        int added = runData.getDistance() - before;
        assertTrue("pulled in: " + added, added > 0 && added < 10);
    }

    /** Battery-friendly tracking: one wake-up alarm and one receiver however often it starts, none once it ends. */
    @Test
    public void batteryFriendlyTrackingWakesOnlyWhileTracking() {
        app.getSettings().gpsTrackingIsNormal(false);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        startTracking("off");
        startTracking("off");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, alarmReceivers());

        app.stopGpsTracking();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, alarmReceivers());
    }

    private long alarmReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("nl.jalnedex.core.action.LOCATION_ALARM")).count();
    }
}
