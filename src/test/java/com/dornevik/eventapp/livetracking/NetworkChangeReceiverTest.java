package com.dornevik.eventapp.livetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import stubs.api.StubApiServer;

public class NetworkChangeReceiverTest extends LiveTestBase {

    @Test
    public void aSearchTypedOfflineIsShownWhenTheNetworkIsBack() throws Exception {
        logIn();
        setConnected(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.MenuItemSelected(Navigation.MenuItems.LiveTracking);
        LiveTrackingOverviewFragment overview = (LiveTrackingOverviewFragment) current(activity);
        RecyclerView results = overview.getView().findViewById(R.id.participant_search_list);
        settle();

        StubApiServer.stop();
        overview.getView().findViewById(R.id.button_search_participants).performClick();
        // With false, setQuery types the text without submitting it; the sleep lets real time pass
        // before the looper is idled.
        overview.mSearchView.setQuery("sanne", false);
        Thread.sleep(600);
        settle();
        assertEquals(0, results.getAdapter().getItemCount());

        StubApiServer.start(StubApiServer.DEFAULT_PORT);
        setConnected(true);
        // The broadcast is sent after setConnected, so anything that reads the active network on
        // receiving it finds it connected.
        EventApp.getApp().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> results.getAdapter().getItemCount() == 3);
        String shown = texts(results);
        assertTrue(shown, shown.contains("Sanne Koster") && shown.contains("Sanne van Dijk") && shown.contains("Sanne Visser"));
    }

    /**
     * Replaces the active network with a Wi-Fi network whose detailed and plain states both read
     * connected or both read disconnected. The subtype is 0, and the network is marked available
     * either way.
     */
    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) EventApp.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
