package nl.jalnedex.core.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.WorkoutActivity;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.viewmodels.EarlierWorkout;
import nl.jalnedex.projectx.events.R;

/**
 * The phone's side of the watch app: the service is handed the messages a watch sends, and what it
 * would put on the data layer is kept instead of sent (the watch is a device).
 */
public class HandHeldServiceTest extends AppTestBase {

    /** The service with its two ways out to the watch kept for the test. */
    public static class Watched extends HandHeldService {
        final List<DataMap> runData = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void sendActivityDataToWearable(DataMap dataMap) {
            runData.add(dataMap);
        }

        @Override
        public void sendMessage(String message, String path) {
            messages.add(path + " " + message);
        }
    }

    private ServiceController<Watched> service;
    private WorkoutActivity workout;

    @Before
    public void workoutScreenAndWatchService() {
        EarlierWorkout.close();
        shadowOf(EventApp.getApp()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        workout = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        service = Robolectric.buildService(Watched.class).create();
    }

    private void fromWatch(String path, String text) {
        service.get().onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return text.getBytes(); }
            public String getSourceNodeId() { return "watch-1"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Leaves no workout going for the tests that follow in this JVM. */
    @After
    public void closeWorkout() {
        EarlierWorkout.close();
    }

    @Test
    public void watchStartsTheWorkoutAndItsHeartRateReachesTheRun() throws Exception {
        RunData run = EventApp.getApp().getRunData();
        fromWatch("/messages", "start");
        assertTrue(run.isRunning());

        fromWatch("messageContainingHeartRateValue", "138");
        seconds(2);
        assertEquals(138, run.getHeartBpm());
        assertEquals("138", ((TextView) workout.findViewById(R.id.text_heartrate)).getText().toString());

        // Every tick the run goes out to the watch on /tijdmeten.
        DataMap latest = service.get().runData.get(service.get().runData.size() - 1);
        assertEquals(138, latest.getInt("Heartrate"));
        assertEquals(3, latest.getInt("State"));
        assertEquals("km", latest.getString("DistanceUnit"));

        fromWatch("/messages", "stop");
        assertTrue(run.isStopped());
    }

    @Test
    public void pauseNoReadingPhoneStartAndServiceEnd() throws Exception {
        RunData run = EventApp.getApp().getRunData();
        // The phone's start button tells the watch.
        workout.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(run.isRunning());
        assertTrue(service.get().messages.toString(), service.get().messages.contains("/messages startTijdMetenMesage"));

        fromWatch("/messages", "pause");
        assertTrue(run.isPaused());
        fromWatch("/messages", "start");
        assertTrue(run.isRunning());

        fromWatch("messageContainingHeartRateValue", "151");
        assertEquals(151, run.getHeartBpm());
        // -1 is the watch's "no reading".
        fromWatch("messageContainingHeartRateValue", "-1");
        assertEquals(0, run.getHeartBpm());

        // Without the service the ticks no longer build data for the watch.
        service.destroy();
        int sent = service.get().runData.size();
        seconds(3);
        assertEquals(sent, service.get().runData.size());
        assertFalse(EventApp.getApp().getHandHeldWrapper().mWearEnabled);
    }
}
