package nl.jalnedex.core.activity;

import nl.jalnedex.core.BaseApplication;

/**
 * Passes each recorded point of the workout on to the screens that follow it.
 */
public class WaypointManager {
    private final BaseApplication mApp;

    public WaypointManager(BaseApplication app) {
        mApp = app;
    }

    public void handleLocationUpdate(DataPoint point) {
        if (mApp.getRunData().isRunning())
            ActivitySubscriptionManager.getInstance().notifyLocationChanged(point.toLocation());
    }
}
