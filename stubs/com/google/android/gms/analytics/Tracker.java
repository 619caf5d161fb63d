package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (not served here): keeps the values set on it, adds them
 * to each hit and logs the hit through android.util.Log instead of sending it.
 */
public class Tracker {
    private static final String TAG = "Analytics";
    private final Map<String, String> values = new LinkedHashMap<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void enableExceptionReporting(boolean enable) {
        set("exceptionReporting", String.valueOf(enable));
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        set("&ate", enable ? "1" : "0");
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new LinkedHashMap<>(values);
        all.putAll(hit);
        Log.i(TAG, "Hit " + all);
    }
}
