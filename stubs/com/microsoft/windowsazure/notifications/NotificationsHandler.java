package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications handler base class (not served here). NotificationsManager
 * makes one instance of the registered subclass and hands it every push.
 */
public abstract class NotificationsHandler {
    public void onReceive(Context context, Bundle bundle) {
    }
}
