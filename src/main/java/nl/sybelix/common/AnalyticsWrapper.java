/*
 * Sends Google Analytics event and screen-view hits through one static tracker that all methods
 * share. init must run first: it stores the event id, creates the tracker once, configures it, and
 * sends an app start hit and then a one-time first-launch hit. Every hit carries the stored event
 * id as custom dimension 1. The convenience methods fix the category and action and pass the label
 * through.
 */
package nl.sybelix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import nl.sybelix.common.util.StringUtil;

import timber.log.Timber;

/**
 * Class to log analytics events.
 */
public class AnalyticsWrapper {
    /**
     * Created by the first init and kept for later calls; every send method dereferences it, so
     * init must have run before any of them.
     */
    private static Tracker tracker = null;
    private static final String UI_ACTION = "ui_action";
    private static final String ANALYTICS_SETTINGS = "analyticssettings";
    private static final String FIRST_START_LOGGED = "firststartlogged";
    /**
     * Sent as custom dimension 1 on every hit and stays 0 until init sets it.
     */
    private static int mEventId = 0;

    public static void sendButtonPressEvent(String label) {
        sendEvent(UI_ACTION, "button_press", label);
    }

    public static void sendButtonPressEvent(String label, Long value) {
        sendEvent(UI_ACTION, "button_press", label, value);
    }

    public static void sendProfileEvent(String label) {
        sendEvent("profiel", "event", label);
    }

    public static void sendAppStateEvent(String label) {
        sendEvent("app", "app_state", label);
    }

    public static void sendSettingChangedEvent(String label) {
        sendEvent(UI_ACTION, "setting_changed", label);
    }


    public static void init(Context context, int eventId, String trackerTag) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        mEventId = eventId;
        String trackerCode = context.getString(R.string.analytics_code);
        if (trackerCode.equals("TODO"))
        {
            Timber.e("Define analytics tracker ID!!");
        } else {
            Timber.d(String.format("Analytics tracker ID = %s.", trackerCode));
        }

        if (tracker == null) {
            tracker = analytics.newTracker(trackerCode);
        }


        tracker.enableExceptionReporting(false);
        tracker.enableAdvertisingIdCollection(true);
        // A null or empty tag leaves the tracker's app name unchanged.
        if (StringUtil.isNotNullOrEmpty(trackerTag)) {
            tracker.setAppName(trackerTag);
        }

        // The label is the API level; for example, an API 28 device sends android28.
        sendEvent("app", "start", "android" + Build.VERSION.SDK_INT);
        tryLogFirstStart(context);
    }


    public static void sendEvent(String category, String action, String label) {
        Timber.d("Track event called. Category: " + category + ", action: " + action + ", label: " + label);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1,String.valueOf(mEventId))
                .build());
    }

    public static void sendWorkoutEvent(String label, Long value) {
        Timber.d("Track event called. Category: workout, action: save, label: " + label + ", value: " + value);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("workout")
                .setAction("save")
                .setLabel(label)
                .setCustomDimension(1, String.valueOf(mEventId))
                .setValue(value)
                .build());
    }

    private static void sendEvent(String category, String action, String label, Long value) {
        Timber.d("Track event called. Category: " + category + ", action: " + action + ", label: " + label + ", value: " + value);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1, String.valueOf(mEventId))
                .setValue(value)
                .build());
    }

    public static void reportStartScreen(Context context, int screenNameId) {
        reportStartScreen(context.getString(screenNameId));
    }

    /**
     * Sets the screen name on the shared tracker before sending, so later hits from that tracker
     * also carry it.
     */
    public static void reportStartScreen(String name) {
        Timber.d("Logging screen: " + name);
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1,String.valueOf(mEventId))
                .build());
    }

    public static void sendNotificationEvent(String event) {
        sendEvent("app", "notifications", event);
    }

    /**
     * Reads a flag from private preferences and sends first_launch_android only when the flag is
     * unset, then sets it with apply, which writes asynchronously. init calls this on every start,
     * so the hit goes out once until the app data is cleared.
     */
    public static void tryLogFirstStart(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(ANALYTICS_SETTINGS, Context.MODE_PRIVATE);
        boolean hasBeenLogged = sp.getBoolean(FIRST_START_LOGGED, false);

        if (!hasBeenLogged) {
            sendAppStateEvent("first_launch_android");
            sp.edit().putBoolean(FIRST_START_LOGGED, true).apply();
        }
    }
}
