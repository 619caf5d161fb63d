/*
 * Keeps a workout alive as a foreground service. start hands over the screen class to return to,
 * and onStartCommand promotes the service with an ongoing notification and registers it with the
 * ActivityViewModel singleton. onDestroy unregisters it. The notification tap reopens that screen,
 * or the app's launch activity when no class came with the intent. The service cannot be bound; it
 * is only started and stopped.
 */
package nl.jalnedex.core.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import nl.jalnedex.core.R;
import nl.jalnedex.core.viewmodels.ActivityViewModel;

/**
 * Foreground service that keeps a workout (GPS, timer, sensor) going while its screen is left. It
 * shows an ongoing notification that leads back to the workout screen. Started from the watch
 * (KEY_STARTED_FROM_WEAR) it also owns GPS until a screen is opened.
 */
public class TrackActivityService extends Service {
    public static final String KEY_STARTED_FROM_WEAR = "KEY_STARTED_FROM_WEAR";
    public static final String KEY_RETURN_ACTIVITY = "KEY_RETURN_ACTIVITY";
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_ID = "workout";

    /**
     * startForegroundService obliges onStartCommand to call startForeground promptly, which it
     * does before anything else.
     */
    public static void start(Context context, Class<?> returnActivity) {
        Intent intent = new Intent(context, TrackActivityService.class);
        intent.putExtra(KEY_RETURN_ACTIVITY, returnActivity);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackActivityService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after START_STICKY, so the
        // return screen is lost and the launch activity is used instead. A Class travels as a
        // Serializable extra.
        Class<?> returnActivity = intent == null ? null : (Class<?>) intent.getSerializableExtra(KEY_RETURN_ACTIVITY);
        startForeground(NOTIFICATION_ID, buildNotification(returnActivity));
        // With no Activity attached, attachService makes the service the owner of GPS.
        ActivityViewModel.getInstance().attachService(this);
        return START_STICKY;
    }

    private android.app.Notification buildNotification(Class<?> returnActivity) {
        // Notification channels exist from API 26 on; creating the same channel id again on a
        // later start is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.workout_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // getLaunchIntentForPackage can return null, which is why the tap action is only set when
        // open exists.
        Intent open = returnActivity != null ? new Intent(this, returnActivity) : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.workout_notification_text))
                .setOngoing(true);
        if (open != null) {
            // These flags bring an existing workout screen to the front instead of stacking a
            // second copy.
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Newer Android versions require a mutability flag. With request code 0 and
            // FLAG_UPDATE_CURRENT, each start updates the same pending intent with the newest
            // return screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public void onDestroy() {
        // Only clears the view model's reference when it still points to this instance.
        ActivityViewModel.getInstance().detachService(this);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
