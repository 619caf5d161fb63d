/*
 * Bridges the handheld app and a paired wearable over the Wearable API and the default EventBus.
 * Incoming wearable messages are decoded into WearMessageEvent or WearActivityHeartrateEvent
 * posts. Posted WearActivityDataEvent objects are flattened into a DataMap and pushed on the data
 * layer. Outgoing WearMessageEvent objects flagged for other devices are forwarded to the watch.
 * Registering in onCreate and unregistering in onDestroy brackets the whole exchange, and a
 * WearEnabledEvent announces each transition.
 */
package nl.jalnedex.core.wear;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import nl.jalnedex.core.interfaces.events.WearActivityDataEvent;
import nl.jalnedex.core.interfaces.events.WearActivityHeartrateEvent;
import nl.jalnedex.core.interfaces.events.WearEnabledEvent;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HandHeldService extends ServiceBase {
    public static final String ACTIVITY_DATA_PATH = "/tijdmeten";
    private static final String TAG = "HandHeldService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning 1 (Service.START_STICKY) asks Android to recreate the service after it is
        // killed, and the intent is ignored.
        return 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "OnCreate called");

        // Registration comes before the enabled post, so this service already receives activity
        // data as soon as listeners react to the WearEnabledEvent.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new WearEnabledEvent(true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "OnDestroy called");
        // Unregistering first means no more data is sent once the disabled event tells
        // HandHeldWrapper to detach its timer tick listener.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().post(new WearEnabledEvent(false));
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The payload bytes are decoded with the platform default charset, and the same text
        // serves both recognised paths.
        String str = new String(messageEvent.getData());
        Log.i(TAG, "MessageReceived " + str);
        if (messageEvent.getPath().equals("/messages")) {
            EventBus.getDefault().post(new WearMessageEvent(str, false));
        } else if (messageEvent.getPath().equals("messageContainingHeartRateValue")) {
            // The heart-rate payload must be a decimal number, because Float.parseFloat throws
            // NumberFormatException on anything else.
            EventBus.getDefault().post(new WearActivityHeartrateEvent(Float.parseFloat(str)));
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
    }

    public void sendActivityDataToWearable(DataMap dataMap) {
        // Without a known node id the DataMap is dropped with no retry or queueing.
        if (mNodeId != null) {
            new SendToDataLayerThread("/tijdmeten", dataMap, mGoogleApiClient).start();
        }
    }

    /**
     * Each field is stored under a fixed key and type (long, int or String), so any reader must
     * use the same key and type.
     */
    private DataMap getDataMapFromEvent(WearActivityDataEvent activityDataEvent){
        DataMap dataMap = new DataMap();
        dataMap.putLong("RunningTime", activityDataEvent.RunningTime);
        dataMap.putString("Speed", activityDataEvent.Speed);
        dataMap.putString("SpeedUnit", activityDataEvent.SpeedUnit);
        dataMap.putString("Distance", activityDataEvent.Distance);
        dataMap.putString("DistanceUnit", activityDataEvent.DistanceUnit);
        dataMap.putInt("State", activityDataEvent.State);
        dataMap.putInt("PausedState", activityDataEvent.PausedState);
        dataMap.putInt("Heartrate", activityDataEvent.HeartRate);
        dataMap.putLong("intervalProgress", activityDataEvent.IntervalProgress);
        dataMap.putInt("intervalProgressMax", activityDataEvent.IntervalProgressMax);
        dataMap.putString("intervalBigText", activityDataEvent.IntervalBigCounterText);
        dataMap.putString("intervalSubText", activityDataEvent.IntervalSmallCounterSubText);
        dataMap.putString("oefeningOfIntervalText", activityDataEvent.IntervalOfOefeningText);

        return dataMap;
    }

    @Subscribe
    public void onEvent(final WearActivityDataEvent activityDataEvent) {
        sendActivityDataToWearable(getDataMapFromEvent(activityDataEvent));
    }

    @Subscribe
    public void onEvent(WearMessageEvent messageEvent) {
        // Only events with the SendToOtherDevices flag set reach the watch, and onMessageReceived
        // always posts with false as the second argument.
        if (messageEvent.Message != null && messageEvent.SendToOtherDevices) {
            sendMessage(messageEvent.Message, "/messages");
        }
    }
}
