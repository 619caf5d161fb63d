package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/** Stand-in for the Answers kit (not served here): logs custom events through android.util.Log. */
public class Answers extends Kit {
    private static final String TAG = "Answers";

    /** The kit handed to Fabric.with, or null when Fabric was not set up with one. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "Custom event " + event);
    }
}
