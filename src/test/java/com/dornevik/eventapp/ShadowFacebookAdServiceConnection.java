package com.dornevik.eventapp;

import android.content.ComponentName;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host has no Google advertising-id service: Robolectric connects the Facebook SDK's bind
 * with a null binder, which the SDK cannot take. This drops that connection, as a device without
 * the service would never make it.
 */
@Implements(className = "com.facebook.internal.AttributionIdentifiers$GoogleAdServiceConnection", isInAndroidSdk = false)
public class ShadowFacebookAdServiceConnection {

    @Implementation
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }
}
