/*
 * Stores and reads a per-externalId on/off notification flag in default SharedPreferences under
 * "notification_" plus the id. An id never saved reads as false, and a null id is concatenated as
 * the text "null".
 */
package com.dornevik.eventapp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationSettingHelper {

    private static final String NOTIFICATION_PREFIX = "notification_";

    public static boolean notificationsEnabled(Context context, String externalId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(NOTIFICATION_PREFIX + externalId, false);
    }

    public static void saveNotificationState(Context context, String externalId, boolean enabled) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(NOTIFICATION_PREFIX + externalId, enabled);
        // commit writes the flag synchronously before returning.
        editor.commit();
    }
}
