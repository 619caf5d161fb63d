package nl.jalnedex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.WorkoutTestSupport;
import com.dornevik.eventapp.WorkoutTestSupport.Gps;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.BibConnectModel;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.livetracking.models.BibClaim;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import nl.jalnedex.projectx.events.R;
import retrofit2.Response;
import stubs.api.StandInRecords;

/**
 * Live position upload while recording a workout during the race, with the bib claimed (and GPS
 * tracking approved) as the bib-claim screens do it.
 */
@Config(instrumentedPackages = {"nl.jalnedex.core.activity"})
public class LiveTrackManagerTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        WorkoutTestSupport.freshProcess();
        WorkoutTestSupport.login();
    }

    /** Leaves no workout state behind for the tests that share this sandbox. */
    @After
    public void tearDown() throws Exception {
        WorkoutTestSupport.freshProcess();
    }

    private static String claimBib() throws Exception {
        EventApp app = WorkoutTestSupport.app();
        // Bram Nieuwenhuis, bib 11, in the stand-in's marathon
        Response<BibConnectModel> answer = EventRetrofitApiClient.getTrackMeService()
                .connectBib(app.getEventId(), "11", "1973-02-19", true).execute();
        assertTrue(answer.body().IsOk);
        BibClaimManager.saveBibClaim(app, new BibClaim(app.getEventId(), new LocalDate(1973, 2, 19),
                answer.body().ExternalId, answer.body().RaceId, "11"));
        return answer.body().ExternalId;
    }

    @Test
    public void theRunnersPositionGoesUpEveryFifteenSecondsOfRunningTime() throws Exception {
        String registration = claimBib();
        Gps gps = new Gps();
        WorkoutActivity activity = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        gps.run(3, 1);
        activity.findViewById(R.id.btnStart).performClick();
        gps.run(50, 3.6);
        waitFor(() -> StandInRecords.positions(registration).size() == 3);

        List<double[]> posted = StandInRecords.positions(registration);
        // {date, distance, lat, lon, running time, speed}
        assertEquals(15, posted.get(0)[4], 0);
        assertEquals(30, posted.get(1)[4], 0);
        assertEquals(45, posted.get(2)[4], 0);
        assertEquals(53, posted.get(0)[1], 1);
        assertEquals(161, posted.get(2)[1], 1);
        assertEquals(12.95, posted.get(2)[5], 0.05);
        assertEquals(52.0922, posted.get(2)[2], 0.0001);
        assertEquals(5.1214, posted.get(2)[3], 0.0001);

        // Paused, the clock goes on (fixes still come in): nothing is sent; after the resume the
        // next one waits for 60 s of running time
        activity.findViewById(R.id.btnPauze).performClick();
        gps.run(40, 1);
        activity.findViewById(R.id.btnPauze).performClick();
        gps.run(16, 3.6);
        waitFor(() -> StandInRecords.positions(registration).size() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, StandInRecords.positions(registration).size());
        assertEquals(60, StandInRecords.positions(registration).get(3)[4], 0);
    }
}
