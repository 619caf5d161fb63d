package nl.jalnedex.core.activity;

import android.content.ContextWrapper;
import android.location.Location;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.viewmodels.ActivityViewModel;

/**
 * With auto-pause on in the settings, pauses a running workout after standing still for a while,
 * and resumes it as soon as the user moves again.
 */
public class AutoPauseListener {
    /**
     * Below this speed (km/h) the user stands still; from the resume speed on the user moves.
     */
    static final double PAUSE_SPEED = 1.5;
    static final double RESUME_SPEED = 3;
    static final long STILL_TIME_MS = 10000;

    private final BaseApplication mApp;
    private long mStillSinceMs = -1;

    public AutoPauseListener(ContextWrapper owner) {
        mApp = (BaseApplication) owner.getApplicationContext();
    }

    public void handleLocationChanged(Location location, double speedKmh) {
        if (!mApp.getSettings().enableAutoPause())
            return;
        ActivityViewModel viewModel = ActivityViewModel.getInstance();
        if (viewModel.mDataViewModel.getPausedState() == ActivityViewModel.PAUSED_AUTO) {
            if (speedKmh >= RESUME_SPEED)
                viewModel.startTijd();
            return;
        }
        if (!mApp.getRunData().isRunning() || speedKmh >= PAUSE_SPEED) {
            mStillSinceMs = -1;
        } else if (mStillSinceMs < 0) {
            mStillSinceMs = location.getTime();
        } else if (location.getTime() - mStillSinceMs >= STILL_TIME_MS) {
            mStillSinceMs = -1;
            viewModel.autoPause();
        }
    }
}
