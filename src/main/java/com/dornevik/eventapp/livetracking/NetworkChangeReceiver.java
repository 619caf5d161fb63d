/*
 * Listens for connectivity broadcasts on behalf of one LiveTrackingOverviewFragment and reruns its
 * pending search once the network returns. On a connected broadcast it stops listening, then, if
 * the fragment has a search view and is attached, rechecks the network and either shows a
 * no-connection message and listens again, or reruns a non-empty query.
 */
package com.dornevik.eventapp.livetracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.helpers.LiveTrackingSearchHelper;

import nl.jalnedex.core.R;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.util.StringUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private final LiveTrackingOverviewFragment fragment;

    public NetworkChangeReceiver(LiveTrackingOverviewFragment liveTrackingOverviewFragment) {

        fragment = liveTrackingOverviewFragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean connected = CacheManager.isNetworkAvailable(context);

        if (connected) {
            // Stopping first keeps later broadcasts from repeating the search; only the lost-again
            // branch restarts listening.
            fragment.stopListenConnectivityChange();

            if (fragment.mSearchView != null) {
                // A detached fragment ends here without listening again.
                if (!fragment.isAdded()) {
                    return;
                }

                if (!CacheManager.isNetworkAvailable(fragment.getContext())) {
                    fragment.showNoResults(fragment.getString(R.string.dialog_no_internet_connection));
                    fragment.startListenConnectivityChange();
                    return;
                }

                if (!StringUtil.isNullOrEmpty(fragment.mSearchView.getQuery().toString())) {
                    LiveTrackingSearchHelper.findParticipants(fragment.mSearchView.getQuery().toString(), false);
                }
                return;
            }
        }

        // Reached only when disconnected or when the fragment has no search view.
        Log.d(LiveTrackingOverviewFragment.class.getSimpleName(), "network change connected = " + String.valueOf(connected));
    }
}
