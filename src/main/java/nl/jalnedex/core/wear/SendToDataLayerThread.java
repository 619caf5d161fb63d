/*
 * A Thread subclass whose run builds a PutDataMapRequest for mPath, copies the caller's entries
 * into it and waits for the put on this thread. Start it with start() rather than run() so the
 * wait does not block the caller.
 */
package nl.jalnedex.core.wear;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

/**
 * Puts one data map on the Wearable data layer under the path, off the main thread.
 */
public class SendToDataLayerThread extends Thread {
    private final String mPath;
    private final DataMap mDataMap;
    private final GoogleApiClient mGoogleApiClient;

    public SendToDataLayerThread(String path, DataMap dataMap, GoogleApiClient googleApiClient) {
        mPath = path;
        mDataMap = dataMap;
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public void run() {
        PutDataMapRequest request = PutDataMapRequest.create(mPath);
        // putAll copies the entries into the request's own map, so the caller's DataMap is only
        // read here.
        request.getDataMap().putAll(mDataMap);
        try {
            // await returns when the put completes or after ten seconds, whichever comes first.
            Wearable.DataApi.putDataItem(mGoogleApiClient, request.asPutDataRequest()).await(10, TimeUnit.SECONDS);
        } catch (RuntimeException ex) {
            // Logging with the path ends the thread quietly instead of letting the exception
            // escape run.
            Log.e("SendToDataLayerThread", "Could not send " + mPath, ex);
        }
    }
}
