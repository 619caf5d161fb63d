/*
 * Counts a dismissed notification in analytics; it is the target of the delete intent
 * EventNotificationHandler attaches to each system notification.
 */
package com.dornevik.eventapp.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.sybelix.common.AnalyticsWrapper;

public class NotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsWrapper.sendNotificationEvent("notification_dismissed");
    }
}
