package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Azure handler library's push receiver (not served here): a GCM push broadcast
 * (com.google.android.c2dm.intent.RECEIVE) sent on this machine goes to the registered handler
 * through NotificationsManager.deliver, with the push's extras as its bundle.
 */
public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        NotificationsManager.deliver(context, extras != null ? extras : new Bundle());
    }
}
