/*
 * Callback contract for the workout screens: each method is one notification about GPS signal,
 * display and live tab refreshes, lifecycle, recorded locations, test data, clearing session data,
 * training preparation and interval map pins.
 */
package nl.jalnedex.core.interfaces;

import android.app.Activity;
import android.location.Location;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.IntervalBucket;

/**
 * The workout screens, told about the running workout.
 */
public interface ActivityActivityListener {
    void updateGpsSignal(BaseApplication app);

    void updateDisplay();

    void onStatusMessageChanged();

    void onSignalReceived(Location location);

    void locationChanged(Location location);

    void resume();

    void pause();

    void updateLiveTab();

    void pushTestData(Activity owner, String file);

    void clearAndRemoveAllSessionData();

    void prepareTraining();

    /**
     * Receives the interval whose pin should be placed on the map.
     */
    void createMapPin(IntervalBucket bucket);
}
