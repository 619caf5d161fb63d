/*
 * A process-wide singleton drives the workout for every caller. Screens attach and call resume,
 * pause and destroy, the foreground service calls attachService and detachService, and buttons or
 * the watch run the lazily built commands. The run state lives in the application's RunData, and
 * updateGpsState and updateData copy it into mDataViewModel. GPS belongs to the attached Activity
 * if there is one, otherwise to the service, and stays on while a workout is running or paused. A
 * one-second handler chain on the main thread keeps the data fresh. Stop and reset end the sensor,
 * the live upload, the service and the temporary audio files.
 */
package nl.jalnedex.core.viewmodels;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.text.DecimalFormat;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.LocationManagerWrapper;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.audio.Mp3Combiner;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.core.session.TrackActivityService;
import nl.jalnedex.solvorio.commands.Command;

import org.greenrobot.eventbus.EventBus;

/**
 * The workout engine behind the workout screen, the watch and the workout service. It starts GPS
 * and keeps the state (searching, ready, running), starts, pauses, resumes and stops the run in
 * RunData with the sensor, the live position upload and the foreground service, and refreshes
 * mDataViewModel every second while the screen is shown or the run goes on.
 */
public class ActivityViewModel extends BaseViewModel {
    public static final int STATE_GPS_OFF = 1;
    public static final int STATE_SEARCHING = 2;
    public static final int STATE_RUNNING = 3;
    /**
     * These values match the State property of ActivityDataViewModel. A paused workout still
     * reports STATE_RUNNING; the pause shows only in PausedState.
     */
    public static final int STATE_READY = 4;
    public static final int PAUSED_NONE = 0;
    public static final int PAUSED_USER = 1;
    /**
     * There is no value 2.
     */
    public static final int PAUSED_AUTO = 3;
    private static final long TICK_MS = 1000;

    /**
     * The only instance, shared by screens, service and watch; created on first use.
     */
    private static ActivityViewModel sInstance;

    public final ActivityDataViewModel mDataViewModel = new ActivityDataViewModel();
    /**
     * Seconds between pressing start and the start itself; 0 starts at once.
     */
    public int delayedStartTime = 0;

    /**
     * Kept after detach: the run goes on in the service and can be driven from the watch.
     */
    private BaseApplication mApplication;
    private Service mService;
    private Resources mResources;
    /**
     * Bound to the main looper, so ticks and delayed starts always run on the UI thread, whichever
     * thread schedules them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Prevents a second tick chain, which would refresh twice a second.
     */
    private boolean mTicking;
    /**
     * The wrapper the listener is registered on; used to avoid registering twice.
     */
    private LocationManagerWrapper mListeningTo;

    private Command mStartCommand;
    private Command mStopCommand;
    private Command mPauseCommand;
    private Command mSearchGpsCommand;
    private Command mEnableGpsCommand;
    private Command mTimerTickCommand;

    public static synchronized ActivityViewModel getInstance() {
        if (sInstance == null)
            sInstance = new ActivityViewModel();
        return sInstance;
    }

    /**
     * Each run posts itself again one second later, so the ticks form a chain. stopTicking ends it
     * by clearing the flag and removing the pending post.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mTicking)
                return;
            getTimerTickCommand().execute(null);
            ActivitySubscriptionManager.getInstance().notifyUpdateDisplay();
            mHandler.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable mDelayedStart = new Runnable() {
        @Override
        public void run() {
            startTijd();
        }
    };

    /**
     * Every plausible fix refreshes the GPS state, for example searching becomes ready; recorded
     * fixes refresh the distance and speed figures.
     */
    private final LocationUpdateListener mLocationListener = new LocationUpdateListener() {
        @Override
        public void onSignalReceived(Location location) {
            updateGpsState();
        }

        @Override
        public void onLocationChanged(Location location) {
            updateData();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Resources set here take precedence over the application's resources in updateData.
     */
    public void setResources(Resources resources) {
        mResources = resources;
    }

    @Override
    public void attach(Activity activity) {
        super.attach(activity);
        // Keeps the application apart from mApp, so it survives detach and the service and watch
        // can still drive the run.
        mApplication = mApp;
    }

    /**
     * Builds fresh commands, so listeners of an earlier screen are gone, and announces itself on the
     * EventBus so the watch wrapper adds its listeners again.
     */
    public void create() {
        // Nulling the commands makes the getters build new instances, dropping listeners that were
        // added to the old ones.
        mStartCommand = null;
        mStopCommand = null;
        mPauseCommand = null;
        mSearchGpsCommand = null;
        mEnableGpsCommand = null;
        mTimerTickCommand = null;
        EventBus.getDefault().post(this);
        updateGpsState();
        updateData();
    }

    public void resume(BaseApplication app) {
        mApplication = app;
        startGps();
        updateData();
        // Ticks run while the screen is shown, even without a workout, to keep the GPS state and
        // figures fresh.
        startTicking();
    }

    /**
     * The screen is left: without a workout going on the display no longer needs refreshing.
     */
    public void pause() {
        if (!isActive())
            stopTicking();
    }

    /**
     * The screen is gone: without a workout going on GPS is switched off.
     */
    public void destroy() {
        if (!isActive()) {
            stopTicking();
            stopGps();
        }
    }

    public Command getStartCommand() {
        if (mStartCommand == null) {
            mStartCommand = new Command() {
                @Override
                public boolean Invoke(View context, Object... parameters) {
                    // The delayed start is cancelled by doStop; multiplying by 1000L keeps the
                    // millisecond value in long range.
                    if (delayedStartTime > 0)
                        mHandler.postDelayed(mDelayedStart, delayedStartTime * 1000L);
                    else
                        startTijd();
                    return true;
                }
            };
        }
        return mStartCommand;
    }

    public Command getStopCommand() {
        if (mStopCommand == null) {
            mStopCommand = new Command() {
                @Override
                public boolean Invoke(View context, Object... parameters) {
                    doStop();
                    return true;
                }
            };
        }
        return mStopCommand;
    }

    /**
     * Pauses a running workout and resumes a paused one.
     */
    public Command getPauseCommand() {
        if (mPauseCommand == null) {
            mPauseCommand = new Command() {
                @Override
                public boolean Invoke(View context, Object... parameters) {
                    RunData runData = app() == null ? null : app().getRunData();
                    if (runData != null && runData.isRunning())
                        doPause();
                    else if (runData != null && runData.isPaused())
                        startTijd();
                    else
                        return false;
                    return true;
                }
            };
        }
        return mPauseCommand;
    }

    /**
     * Asks for GPS again, which also asks again for the location permission.
     */
    public Command getSearchGpsCommand() {
        if (mSearchGpsCommand == null) {
            mSearchGpsCommand = new Command() {
                @Override
                public boolean Invoke(View context, Object... parameters) {
                    startGps();
                    return true;
                }
            };
        }
        return mSearchGpsCommand;
    }

    /**
     * Opens the system's location settings.
     */
    public Command getEnableGpsCommand() {
        if (mEnableGpsCommand == null) {
            mEnableGpsCommand = new Command() {
                @Override
                public boolean Invoke(View view, Object... parameters) {
                    Context context = mContext != null ? mContext : view.getContext();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Starting an activity from a context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                }
            };
        }
        return mEnableGpsCommand;
    }

    /**
     * Runs every second; its listeners get the refreshed values.
     */
    public Command getTimerTickCommand() {
        if (mTimerTickCommand == null) {
            mTimerTickCommand = new Command() {
                @Override
                public boolean Invoke(View context, Object... parameters) {
                    updateData();
                    return true;
                }
            };
        }
        return mTimerTickCommand;
    }

    /**
     * Starts the workout, or resumes it after a (auto) pause or a stop.
     */
    public void startTijd() {
        BaseApplication app = app();
        if (app == null)
            return;
        RunData runData = app.getRunData();
        // Only a fresh workout (stopped, with no time yet) opens a new live track. Resuming after
        // a pause or a stop continues the existing one.
        if (runData.isStopped() && runData.getRunningTime() == 0)
            runData.getLiveTrackManager().startLiveTrack();
        runData.start();
        mDataViewModel.setState(STATE_RUNNING);
        mDataViewModel.setPausedState(PAUSED_NONE);
        startGps();
        app.startSensor();
        // Starts or re-notifies the service. The class of the attached Activity becomes the
        // notification's return screen; without one the launch activity is used.
        TrackActivityService.start(app, mContext instanceof Activity ? mContext.getClass() : null);
        startTicking();
        updateData();
    }

    public void startTijdFromWear() {
        startTijd();
    }

    public void doPause() {
        pause(PAUSED_USER);
    }

    /**
     * Called by the auto-pause when the user stands still.
     */
    public void autoPause() {
        pause(PAUSED_AUTO);
    }

    private void pause(int pausedState) {
        BaseApplication app = app();
        // Pausing a workout that is not running is ignored, so an auto-pause cannot turn a user
        // pause into an auto-pause.
        if (app == null || !app.getRunData().isRunning())
            return;
        app.getRunData().pause();
        mDataViewModel.setPausedState(pausedState);
        app.getRunData().getLiveTrackManager().pauseLiveTrack();
        updateData();
    }

    /**
     * Ends the workout; its data stays for saving, and a start goes on with it.
     */
    public void doStop() {
        BaseApplication app = app();
        if (app == null)
            return;
        // Cancels a pending delayed start, so a countdown does not start the workout after the
        // stop.
        mHandler.removeCallbacks(mDelayedStart);
        app.getRunData().stop();
        app.getRunData().getLiveTrackManager().stopLiveTrack();
        app.stopSensor();
        TrackActivityService.stop(app);
        Mp3Combiner.clearAllTempFiles(app);
        mDataViewModel.setPausedState(PAUSED_NONE);
        updateGpsState();
        updateData();
        // Without a screen nothing shows the figures, so the tick chain and GPS are ended here
        // instead of in pause or destroy.
        if (!isAttached()) {
            stopTicking();
            stopGps();
        }
    }

    /**
     * Stops the workout and throws its data away.
     */
    public void performHardResetWithoutWarning() {
        // Stops first, so sensor, live track and service are ended before the data is wiped. GPS
        // is then switched off even with a screen attached.
        doStop();
        BaseApplication app = app();
        if (app == null)
            return;
        app.getRunData().reset();
        app.getRunData().resetTegelState();
        stopGps();
        updateData();
    }

    /**
     * The workout service is running; without a screen it is the owner of GPS.
     */
    public void attachService(Service service) {
        mService = service;
        if (mApplication == null)
            mApplication = (BaseApplication) service.getApplication();
        // When an Activity is attached it already owns GPS; otherwise the service takes over so a
        // workout started from the watch gets fixes.
        if (!(mContext instanceof Activity))
            startGps();
    }

    public void detachService(Service service) {
        // Checks identity, so a stale service instance cannot clear a newer one.
        if (mService == service)
            mService = null;
    }

    private BaseApplication app() {
        // Falls back to the application held statically in BaseAppSettings when nothing has
        // attached yet.
        return mApplication != null ? mApplication : BaseAppSettings.app;
    }

    private boolean isActive() {
        // Not stopped means running or paused; both keep GPS and ticks alive.
        return app() != null && !app().getRunData().isStopped();
    }

    private void startGps() {
        BaseApplication app = app();
        ContextWrapper owner = mContext instanceof Activity ? (Activity) mContext : mService;
        // Without an Activity or the service there is no context to own GPS, so nothing starts.
        if (app == null || owner == null)
            return;
        app.startGpsTracking(owner);
        LocationManagerWrapper wrapper = app.getLocationManager();
        // Registers only on a wrapper not yet listened to. A new wrapper from the application gets
        // the listener, and repeated starts do not add it twice.
        if (wrapper != null && wrapper != mListeningTo) {
            wrapper.registerListener(mLocationListener);
            mListeningTo = wrapper;
        }
        updateGpsState();
    }

    private void stopGps() {
        if (app() != null)
            app().stopGpsTracking();
        // Forgetting the wrapper makes the next startGps register the listener again.
        mListeningTo = null;
        updateGpsState();
    }

    private void updateGpsState() {
        BaseApplication app = app();
        if (app == null)
            return;
        LocationManagerWrapper wrapper = app.getLocationManager();
        int state;
        // The checks run in priority order: an active workout, then GPS disabled, then a signal. A
        // missing wrapper falls through to searching.
        if (!app.getRunData().isStopped())
            state = STATE_RUNNING;
        else if (wrapper != null && !wrapper.isServiceEnabled())
            state = STATE_GPS_OFF;
        else if (wrapper != null && wrapper.hasSignal())
            state = STATE_READY;
        else
            state = STATE_SEARCHING;
        mDataViewModel.setState(state);
    }

    private void startTicking() {
        if (!mTicking) {
            mTicking = true;
            mHandler.postDelayed(mTick, TICK_MS);
        }
    }

    private void stopTicking() {
        mTicking = false;
        mHandler.removeCallbacks(mTick);
    }

    private void updateData() {
        BaseApplication app = app();
        if (app == null)
            return;
        RunData runData = app.getRunData();
        BaseAppSettings settings = app.getSettings();
        // Prefers the resources given by the screen, which may carry its own configuration, over
        // the application's.
        Resources res = mResources != null ? mResources : app.getResources();
        int distance = runData.getDistance();
        mDataViewModel.setRunningTime(runData.getRunningTime());
        mDataViewModel.setNonFormattedDistanceInMeters(distance);
        // Distance is passed in metres, and the formatter converts it to km or miles with two
        // decimals, as the unit label below shows.
        mDataViewModel.setDistance(RunDataFormatter.getFormattedDistanceInKmOrMile(distance, false, new DecimalFormat("0.00")));
        mDataViewModel.setDistanceUnit(res.getString(settings.speedUnitIsMetric() ? R.string.kilometers_short : R.string.miles_short));
        mDataViewModel.setSpeed(RunDataFormatter.getFormattedSpeed(runData.getSpeed(), false, false));
        // In pace mode the unit is the pace unit, trimmed of surrounding spaces; otherwise it is
        // the metric or imperial speed abbreviation.
        mDataViewModel.setSpeedUnit(settings.showSnelheidInPace() ? RunDataFormatter.getPaceUnit().trim()
                : res.getString(settings.speedUnitIsMetric() ? R.string.speed_metric_abbr : R.string.speed_imperial_abbr));
        mDataViewModel.setCalories(runData.getKcal());
        mDataViewModel.setHeartrate(runData.getHeartBpm());
    }
}
