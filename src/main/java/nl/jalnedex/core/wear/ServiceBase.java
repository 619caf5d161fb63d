package nl.jalnedex.core.wear;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Base of the phone's watch service: connects to the Wearable data layer and remembers the watch
 * (node) to talk to, from the connected nodes or from the sender of the last message.
 */
public class ServiceBase extends WearableListenerService {
    private static final String TAG = "ServiceBase";

    protected GoogleApiClient mGoogleApiClient;
    protected String mNodeId;

    @Override
    public void onCreate() {
        super.onCreate();
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        mGoogleApiClient.connect();
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult result) {
                for (Node node : result.getNodes()) {
                    if (mNodeId == null)
                        mNodeId = node.getId();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        mNodeId = messageEvent.getSourceNodeId();
    }

    /**
     * Sends the text to the watch on the path; without a known watch nothing is sent.
     */
    public void sendMessage(String message, String path) {
        if (mNodeId == null || mGoogleApiClient == null) {
            Log.i(TAG, "No watch to send " + path + " to.");
            return;
        }
        Wearable.MessageApi.sendMessage(mGoogleApiClient, mNodeId, path, message.getBytes());
    }
}
