package com.dornevik.eventapp.livetracking;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.livetracking.settings.StringableRegistration;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

/**
 * Base of the live-tracking tests. Each test starts with a fresh stand-in (race under way) and as a
 * new app process would: no bus subscribers or sticky events, and no replay, interpolator,
 * configuration, races or API-throttle state left over from an earlier test's app. Joda's clock (the
 * poller's 5 s throttle) runs with the main looper's clock, as both run together on a device.
 */
public abstract class LiveTestBase extends AppTestBase {
    /** The stand-in's demo account (runner/secret), as the app keeps it after a login. */
    protected static final String RUNNER_GUID = "6f1c2a7e-0d1b-4c55-9a8e-100100100001";

    @Before
    public void freshProcessState() throws Exception {
        StubApiServer.start(StubApiServer.DEFAULT_PORT);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(ReplayManager.class, "instance", null);
        setStatic(LiveInterpolator.class, "instance", null);
        setStatic(ConfigManager.class, "instance", null);
        setStatic(EventRacesHelper.class, "eventRacesModel", null);
        long wallStart = new Date().getTime();
        long uptimeStart = SystemClock.uptimeMillis();
        DateTimeUtils.setCurrentMillisProvider(() -> wallStart + SystemClock.uptimeMillis() - uptimeStart);
        setStatic(LiveTrackingManager.class, "lastApiCall", DateTime.now());
        // The app object was made before the bus was dropped: its manager registers again.
        EventBus.getDefault().register(EventApp.getApp().getLiveTrackingManager());
    }

    @After
    public void leaveNoProcessState() throws Exception {
        DateTimeUtils.setCurrentMillisSystem();
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(ReplayManager.class, "instance", null);
        setStatic(LiveInterpolator.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void logIn() {
        EventApp.getApp().setUserGuid(RUNNER_GUID);
    }

    /** The followed participants as an earlier session left them in the app's file. */
    protected static void followedEarlier(String... externalIds) {
        List<Registration> list = new ArrayList<>();
        for (String id : externalIds) {
            Registration r = new Registration();
            r.EventId = EventApp.getApp().getEventId();
            r.ExternalId = id;
            list.add(r);
        }
        LiveTrackingSettings.saveFollowingRegistrations(EventApp.getApp(), list, EventApp.getApp().getEventId());
    }

    /** The external ids in the app's file of followed participants. */
    protected static List<String> followedInFile() {
        List<String> ids = new ArrayList<>();
        for (StringableRegistration r : LiveTrackingSettings.getFollowingRegistrations(EventApp.getApp().getEventId())) {
            ids.add(r.externalId);
        }
        return ids;
    }

    protected static List<Registration> tracked() {
        return EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants;
    }

    protected static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /** Moves the main looper's clock on: the app's poll and replay loops run on it. */
    protected static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Runs the app's clock a second at a time (answers in flight arrive between) until the condition holds. */
    protected static void runUntil(Callable<Boolean> condition) throws Exception {
        for (int second = 0; second < 120; second++) {
            if (Boolean.TRUE.equals(condition.call())) return;
            advance(1);
            for (int i = 0; i < 5; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        throw new AssertionError("Not reached in two minutes of app time");
    }

    /** Lays a screen out at phone width, so lists bind their rows. */
    protected static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    /** The texts a user sees under a view, one a line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** The rows a list shows, laid out. */
    protected static List<View> rows(RecyclerView list) {
        layout(list);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The first row showing the text. */
    protected static View row(RecyclerView list, String text) {
        for (View v : rows(list)) {
            if (texts(v).contains(text)) return v;
        }
        throw new AssertionError("No row shows " + text + " in\n" + texts(list));
    }

    /** What the stand-in keeps as followed by the demo account. */
    protected static String followedOnServer() throws Exception {
        return followedOnServer("userguid=" + RUNNER_GUID);
    }

    /** What the stand-in keeps as followed by a caller ("userguid=..." or "uniqueDeviceId=..."). */
    protected static String followedOnServer(String caller) throws Exception {
        URL url = new URL("http://127.0.0.1:8732/api/v1/participants/1001/following?" + caller);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets network answers in flight arrive and be handled, without moving the clock. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
