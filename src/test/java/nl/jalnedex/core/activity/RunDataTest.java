/*
 * Unit checks for RunData without the event app's start-up: the static speed, pace and time
 * conversions, the imperial pace setting, the distance and average speed of a run, the run states,
 * and the interval table built by the run's IntervalCalculator. Each test works on the
 * application's single RunData, reset before it starts. Interval rows and manual splits are read
 * back through DataPointSafe.
 */
package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.LinkedList;

import nl.jalnedex.core.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The test application replaces the event app, so RunData is reached through BaseApplication with
 * none of the event app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunDataTest.TestApp.class)
public class RunDataTest {

    /**
     * The core Application without the event app's start-up work.
     */
    public static class TestApp extends BaseApplication {
        @Override
        public int getApplicationVariant() {
            return APP_VARIANT_EVENT_APP;
        }

        /**
         * Left empty so that none of the base class's start-up runs.
         */
        @Override
        public void onCreate() {
        }
    }

    private BaseApplication app;
    private RunData runData;

    @Before
    public void setUp() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        runData = app.getRunData();
        // Every test starts from a stopped run with no time and no registration, as the checks at
        // the end of the state test show.
        runData.reset();
    }

    @Test
    public void speedPaceAndTimeFollowFromEachOther() {
        // 1000 m in 300 s is 3.333 m/s, which is 12 km/h; a zero time gives 0 and not a division
        // error.
        assertEquals(12f, RunData.calculateSpeed(1000, 300), 1e-4f);
        assertEquals(0f, RunData.calculateSpeed(1000, 0), 0f);
        // Pace is 3600 / 12 = 300 s per km; a speed of 0 gives an infinite pace.
        assertEquals(300f, RunData.calculatePaceFromSpeed(12), 1e-3f);
        assertTrue(Float.isInfinite(RunData.calculatePaceFromSpeed(0)));
        // 10000 m at 12 km/h takes 10 km × 300 s = 3000 s; a speed of 0 gives 0.
        assertEquals(3000f, RunData.calculateTimeFromDistanceAndSpeed(10000, 12), 1e-2f);
        assertEquals(0f, RunData.calculateTimeFromDistanceAndSpeed(10000, 0), 0f);
        // Swimming: 12 km/h is 300 s/km, 30 s per 100 m, 27.432 s per 100 yards
        assertEquals(30d, RunData.secondsPerKmToSecondsPer100M(RunData.kmhToSecondsPerKm(12)), 1e-9);
        // 100 yards is 91.44 m, so 300 s/km × 0.09144 km = 27.432 s.
        assertEquals(27.432d, RunData.secondsPerKmToSecondsPer100Yd(300), 1e-9);
    }

    @Test
    public void paceIsPerMileWithImperialUnits() {
        // The unit is written straight into the default preferences, and the settings are
        // invalidated before the pace is computed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("speedUnit", "imperial").commit();
        app.getSettings().invalidateSettings();

        // 300 s/km times 1.609344 km per mile
        assertEquals(482.80f, RunData.calculatePaceFromSpeed(12), 0.01f);
    }

    @Test
    public void distanceAverageSpeedAndExpectedFinishFollowTheRun() {
        Inschrijving target = new Inschrijving();
        target.AfstandInMeters = 5000;
        target.StreeftijdInSecondes = 1800;
        // Before any distance is run, the expected finish is the target time itself.
        assertEquals(1800, target.getStreefEindTijd(runData));

        runData.start();
        // The two steps add up to 1000.5 m; getDistance gives 1000, while the average speed uses
        // 1000.5 / 300 × 3.6 = 12.006 km/h.
        runData.increaseDistance(400.5f);
        runData.increaseDistance(600f);
        runData.setRunningTime(300);

        assertEquals(1000, runData.getDistance());
        assertEquals(12.006, runData.getAverageSpeed(), 1e-3);
        // 1000 m in 300 s, so 5000 m in 1500 s
        assertEquals(1500, target.getStreefEindTijd(runData));
    }

    @Test
    public void runningTimeCountsOnlyWhileRunning() {
        assertTrue(runData.isStopped());
        runData.start();
        runData.setRunningTime(120);
        assertTrue(runData.isRunning());
        runData.pause();
        assertTrue(runData.isPaused());
        assertEquals(120, runData.getRunningTime());

        runData.stop();
        assertTrue(runData.isStopped());
        // Unstopping returns to paused, not running, and keeps the 120 s of running time.
        runData.unstop();
        assertTrue(runData.isPaused());
        assertEquals(120, runData.getRunningTime());

        runData.reset();
        assertTrue(runData.isStopped());
        assertEquals(0, runData.getRunningTime());
        assertFalse(runData.hasInschrijving());
    }

    @Test
    public void splitsCloseAtEveryKilometreAndKeepManualSplitsBeforeTheOpenRow() {
        IntervalCalculator calculator = runData.getIntervalCalculator();
        // A point every 250 m and 75 s
        for (int i = 1; i <= 9; i++)
            calculator.updateTable(point(i), true);

        // Points are 250 m apart, so every fourth point closes a kilometre: after 9 points the
        // rows for 1000 m and 2000 m are done and a third row stays open.
        LinkedList<IntervalBucket> rows = DataPointSafe.getIntervals();
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).voltooid);
        assertEquals(1000, rows.get(0).intervalDisplayValue);
        assertEquals(143, rows.get(0).getGemiddeldeHartslag());
        assertTrue(rows.get(1).voltooid);
        assertEquals(2000, rows.get(1).intervalDisplayValue);
        // The second kilometre took 4 × 75 = 300 s, which is 12 km/h.
        assertEquals(12.0, rows.get(1).speed, 1e-3);
        assertEquals(148, rows.get(1).getGemiddeldeHartslag());
        assertFalse(rows.get(2).voltooid);

        // The manual split goes in before the next point; after that point it sits before the open
        // row, with no time of its own.
        IntervalBucket split = new IntervalBucket(700, 2300, 12, 2300);
        split.isTussentijd = true;
        DataPointSafe.addTussentijd(split);
        calculator.updateTable(point(10), true);

        assertEquals(4, rows.size());
        assertSame(split, rows.get(2));
        assertEquals(0, split.timeInBucket);
        assertEquals(75, rows.getLast().timeInBucket);
        assertEquals(1, DataPointSafe.getCopyOfTussentijden().size());
    }

    private static DataPoint point(int i) {
        DataPoint p = new DataPoint(52, 5, 0, 5, i * 75, i * 250, 12);
        p.hartslag = 140 + i;
        return p;
    }
}
