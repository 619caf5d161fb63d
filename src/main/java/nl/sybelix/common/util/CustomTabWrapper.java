/*
 * Keeps one shared connection to a Custom Tabs service, used for opening and prefetching URLs.
 * warmup binds to the service, and the connection callback then stores the client and warms it.
 * Sessions are created from that client on first use and then cached. openTab works with or
 * without a connection, but mayLaunchUrl returns false until one exists. unbindCustomTabsService
 * drops both the client and the session.
 */
package nl.sybelix.common.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.util.Log;

public class CustomTabWrapper extends CustomTabsServiceConnection {

    private static final String TAG = "CustomTabWrapper";
    private static CustomTabWrapper instance;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession mCustomTabsSession;

    /**
     * Creates the instance lazily with a double-checked lock, so callers that arrive together on
     * first use share one object.
     */
    public static CustomTabWrapper getInstance() {
        if (instance == null) {
            synchronized (CustomTabWrapper.class) {
                if (instance == null) {
                    instance = new CustomTabWrapper();
                }
            }
        }
        return instance;
    }

    public void warmup(@NonNull Context context) {
        // Binds to the package that provides the Custom Tabs service, if any. Calls made before the
        // connection arrives see no client.
        String packageName = CustomTabsClient.getPackageName(context, null);
        if (packageName != null) {
            CustomTabsClient.bindCustomTabsService(context, packageName, this);
        }
    }

    public void openTab(Activity activity, String url, int themeId) {

        // getSession() is null while no service is connected, and the builder then makes a plain
        // intent with no session.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(getSession());
        builder.setToolbarColor(themeId);
        builder.enableUrlBarHiding();
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(activity, Uri.parse(url));

    }

    public boolean mayLaunchUrl(@NonNull Uri uri) {

        boolean mayLaunchCall = false;

        if (customTabsClient != null) {
            CustomTabsSession customTabsSession = getSession();
            if (customTabsSession != null) {
                mayLaunchCall = customTabsSession.mayLaunchUrl(uri, null, null);
            }
        }

        return mayLaunchCall;
    }

    /**
     * Clears the cached session once the client is gone; otherwise it creates a session on first
     * use and reuses it, so a session never outlives its client.
     */
    private CustomTabsSession getSession() {
        if (customTabsClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            mCustomTabsSession = customTabsClient.newSession(null);
        }
        return mCustomTabsSession;
    }

    public void unbindCustomTabsService(@NonNull Activity activity) {
        try {
            // Unbinding a connection that was never bound throws. The error is logged, and both
            // references are still cleared.
            activity.unbindService(this);
        } catch (Exception ex) {
            Log.e(TAG, "Could not unbind service", ex);
        }
        customTabsClient = null;
        mCustomTabsSession = null;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
        this.customTabsClient = customTabsClient;
        // Warms the browser as soon as the client arrives; 0 is the flags argument.
        this.customTabsClient.warmup(0L);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the client is cleared here; the stale session is dropped by the next getSession
        // call.
        this.customTabsClient = null;
    }
}
