package com.dornevik.eventapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.core.audio.BackgroundMediaPlayer;
import nl.jalnedex.core.viewmodels.ActivitySaveViewModel;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.core.viewmodels.SocialConnectViewModel;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.LoginModel;

/**
 * Test-only helpers for the workout tests: a login with the demo account, GPS fixes fed to the
 * framework's location manager on Robolectric's clock, and a fresh start for the app's singletons
 * (Robolectric keeps static state between tests that share a sandbox).
 */
public final class WorkoutTestSupport {
    private WorkoutTestSupport() {
    }

    public static EventApp app() {
        return (EventApp) RuntimeEnvironment.getApplication();
    }

    /** The singletons of the workout engine start anew, as they would in a new process. */
    public static void freshProcess() throws Exception {
        for (Object[] s : new Object[][]{{ActivityViewModel.class, "sInstance"}, {ActivitySubscriptionManager.class, "sInstance"},
                {ActivitySaveViewModel.class, "instance"}, {SocialConnectViewModel.class, "instance"}}) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        BackgroundMediaPlayer.resetState();
        app().getRunData().reset();
    }

    /** Logs in as the demo user through the app's account API, storing what the login screen stores. */
    public static String login() throws Exception {
        final LoginModel[] result = new LoginModel[1];
        AccountServiceApi.Login("runner", "secret", new ApiCallback<LoginModel>() {
            @Override
            public void onSuccess(LoginModel data) {
                result[0] = data;
            }

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        AppTestBase.waitFor(() -> result[0] != null);
        app().setUserGuid(result[0].UserGuid);
        app().setUserName(result[0].UserName);
        return result[0].UserGuid;
    }

    /** GPS fixes along a line north, one a second of Robolectric's clock. */
    public static class Gps {
        private final LocationManager manager;
        private final long wallClockBase = System.currentTimeMillis() - SystemClock.uptimeMillis();
        private double lat = 52.0907, lon = 5.1214;
        public float accuracy = 5;

        public Gps() {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        }

        /** One fix, metres north of the last one. */
        public void fix(double metres) {
            lat += metres / 111_320d;
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAltitude(3);
            l.setAccuracy(accuracy);
            l.setSpeed((float) metres);
            l.setTime(wallClockBase + SystemClock.uptimeMillis());
            shadowOf(manager).simulateLocation(l);
        }

        /** Each second: the clock moves on one second (timers run), then a fix at that speed. */
        public void run(int seconds, double metresPerSecond) {
            for (int i = 0; i < seconds; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                fix(metresPerSecond);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The sound fragments the audio coach joined, one string per announcement. */
    public static List<String> announcements() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mp3Combiner")) {
            if (item.msg.startsWith("Combined ")) out.add(item.msg.substring(item.msg.indexOf('(') + 1, item.msg.indexOf(')')));
        }
        return out;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Texts of the visible TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
