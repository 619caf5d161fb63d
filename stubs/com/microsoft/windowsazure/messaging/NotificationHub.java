package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stand-in for Azure Notification Hubs' NotificationHub (not served here): register keeps the
 * registration (device handle and tags) on the device, where getStoredRegistration reads it back.
 * Pushes sent on this machine reach the app through NotificationsManager.deliver.
 */
public class NotificationHub {
    private static final String PREFS = "notificationhub_standin";
    private static final String KEY_HANDLE = "handle";
    private static final String KEY_TAGS = "tags";

    private final Context context;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        if (TextUtils.isEmpty(notificationHubPath) || TextUtils.isEmpty(connectionString)) {
            throw new IllegalArgumentException("notificationHubPath and connectionString are required");
        }
        this.context = context;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (TextUtils.isEmpty(pnsHandle)) {
            throw new IllegalArgumentException("pnsHandle");
        }
        String[] kept = tags != null ? tags : new String[0];
        prefs(context).edit()
                .putString(KEY_HANDLE, pnsHandle)
                .putString(KEY_TAGS, TextUtils.join(",", kept))
                .commit();
        return new Registration(pnsHandle, kept);
    }

    /** The registration last stored on this device, or null when there is none. */
    public static Registration getStoredRegistration(Context context) {
        SharedPreferences prefs = prefs(context);
        String handle = prefs.getString(KEY_HANDLE, null);
        if (handle == null) {
            return null;
        }
        String tags = prefs.getString(KEY_TAGS, "");
        return new Registration(handle, tags.isEmpty() ? new String[0] : tags.split(","));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
