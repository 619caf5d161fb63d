package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Azure NotificationsManager (not served here). handleNotifications remembers the
 * handler class on the device; deliver hands a push sent on this machine to one kept instance of
 * that class, the way the push receiver of the real library does.
 */
public class NotificationsManager {
    private static final String TAG = "NotificationsManager";
    private static final String PREFS = "notifications_standin";
    private static final String KEY_HANDLER_CLASS = "handler_class";

    private static NotificationsHandler handler;

    /** Remembers the handler class; the sender id only matters to the real push service. */
    public static void handleNotifications(Context context, String gcmAppId, Class<? extends NotificationsHandler> notificationsHandlerClass) {
        prefs(context).edit().putString(KEY_HANDLER_CLASS, notificationsHandlerClass.getName()).commit();
    }

    public static void stopHandlingNotifications(Context context) {
        synchronized (NotificationsManager.class) {
            prefs(context).edit().clear().commit();
            handler = null;
        }
    }

    /**
     * Hands a push payload to the registered handler's onReceive. Returns false when no handler is
     * registered (the push is dropped).
     */
    public static boolean deliver(Context context, Bundle payload) {
        NotificationsHandler target;
        synchronized (NotificationsManager.class) {
            String className = prefs(context).getString(KEY_HANDLER_CLASS, null);
            if (className == null) {
                Log.w(TAG, "Push dropped: no handler registered");
                return false;
            }
            if (handler == null || !handler.getClass().getName().equals(className)) {
                try {
                    handler = (NotificationsHandler) Class.forName(className).newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create handler " + className, e);
                }
            }
            target = handler;
        }
        target.onReceive(context, payload);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
