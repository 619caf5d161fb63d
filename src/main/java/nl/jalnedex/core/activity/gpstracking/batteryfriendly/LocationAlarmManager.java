package nl.jalnedex.core.activity.gpstracking.batteryfriendly;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.LocationManagerWrapper;

/**
 * Battery-friendly GPS mode: an alarm wakes the device at a fixed interval, also while it sleeps,
 * and the newest GPS fix is then handed to the location manager.
 */
public class LocationAlarmManager {
    static final String ACTION = "nl.jalnedex.core.action.LOCATION_ALARM";
    static final long INTERVAL_MS = 10000;

    private BaseApplication mApp;
    private long mLastFixTime;
    /** The repeating alarm while listening, else null. */
    private PendingIntent mAlarm;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAlarm();
        }
    };

    public void init(BaseApplication app, ContextWrapper owner) {
        mApp = app;
    }

    /**
     * Does nothing while already listening, so each start has one receiver and one alarm.
     */
    public void startListening(ContextWrapper owner) {
        if (mAlarm != null)
            return;
        Context context = mApp.getApplicationContext();
        context.registerReceiver(mReceiver, new IntentFilter(ACTION));
        mAlarm = PendingIntent.getBroadcast(context, 0, new Intent(ACTION).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, mAlarm);
    }

    /**
     * Cancels the alarm and drops the receiver that startListening set up.
     */
    public void stopListening() {
        if (mAlarm == null)
            return;
        Context context = mApp.getApplicationContext();
        context.unregisterReceiver(mReceiver);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(mAlarm);
        mAlarm = null;
    }

    void onAlarm() {
        LocationManagerWrapper wrapper = mApp.getLocationManager();
        if (wrapper == null)
            return;
        Location fix = wrapper.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix != null && fix.getTime() > mLastFixTime) {
            mLastFixTime = fix.getTime();
            wrapper.onLocationChanged(fix);
        }
    }
}
