package nl.jalnedex.core.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.gis.correction.KalmanLatLongFilter;
import nl.jalnedex.core.interfaces.LocationUpdateListener;

/**
 * Wrapper class for the {@link android.location.LocationManager}. Handles common functions of
 * the GPS sensor.
 */
public class LocationManagerWrapper implements LocationListener {

    /**
     * Value used for gpsStrength to indicate that there is no signal.
     */
    public final static int GPS_NONE = 0;
    /**
     * Value used for gpsStrength to indicate that the signal is very bad.
     */
    public final static int GPS_VERYBAD = 1;
    /**
     * Value used for gpsStrength to indicate that the signal is not that great.
     */
    public final static int GPS_BAD = 2;
    /**
     * Value used for gpsStrength to indicate that the signal is okay'ish.
     */
    public final static int GPS_OK = 3;
    /**
     * Value used for gpsStrength to indicate that the signal is good.
     */
    public final static int GPS_GOOD = 4;
    /**
     * Value used for gpsStrength to indicate that the signal is superb.
     */
    public final static int GPS_VERYGOOD = 5;

    /**
     * How long the GPS unit needs to configure itself.
     */
    public final static int WARM_UP_TIME_S = 20;

    final Random random = new Random();
    BaseApplication app;
    Location lastLocation;
    Location lastUsedLocation;
    double lastUsedSpeed = 0.0f;
    double _speedAvg = 0;
    LocationManager locationManager;
    List<WeakReference<LocationUpdateListener>> listeners = new ArrayList<>();
    boolean _hasSignal = false;
    boolean _hasAcceptedMeasurement = false;
    double[] speedList = new double[5];
    int speedListIterator = 0;
    boolean isStarted = false;
    double[] rawSpeedList = new double[5];
    int rawSpeedListIterator = 0;
    double rawSpeedCurrent = 0;
    KalmanLatLongFilter _kalmanFilter;
    private WaypointManager _waypointManager;
    private LiveTrackManager _liveTrackManager;
    private AutoPauseListener autoPauseListener;

    /**
     * Initializes the {@link android.location.LocationManager} and its wrapper's data objects.
     *
     * @param owner Context container of the Activity or Service using this wrapper
     */
    public void init(ContextWrapper owner) {
        // Each call builds a new auto-pause listener, waypoint manager and Kalman filter. A
        // restart after stopListening therefore starts from fresh state in these.
        autoPauseListener = new AutoPauseListener(owner);
        if (owner instanceof Activity) {
            this.app = (BaseApplication) ((Activity) owner).getApplication();
        } else {
            this.app = (BaseApplication) ((Service) owner).getApplication();
        }
        this._waypointManager = new WaypointManager(app);
        this._liveTrackManager = app.getRunData().getLiveTrackManager();
        // Dividing by 3.6 converts km/h to m/s, e.g. 36 km/h gives 10 m/s.
        this._kalmanFilter = new KalmanLatLongFilter(app.getMaxAcceptableSpeed() / 3.6f);
        if (owner instanceof LocationUpdateListener && !isRegistered((LocationUpdateListener) owner)) {
            // An Activity or Service that implements the listener interface is registered here.
            // Because init runs again after every stop and start, an owner already in the list is
            // not added again.
            listeners.add(new WeakReference<>((LocationUpdateListener) owner));
        }
        if (locationManager == null)
            locationManager = (LocationManager) owner.getSystemService(Context.LOCATION_SERVICE);
        Log.i("GPS", "Initializing");
    }

    /**
     * Adds a {@link nl.jalnedex.core.interfaces.LocationUpdateListener} to the array. Uses
     * a {@link WeakReference} since we don't want to create a memory leak.
     *
     * @param listener Calling instance that implements {@link nl.jalnedex.core.interfaces
     *                 .LocationUpdateListener}
     */
    public void registerListener(LocationUpdateListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes a listener added before, so it hears no more fixes.
     */
    public void unregisterListener(LocationUpdateListener listener) {
        for (Iterator<WeakReference<LocationUpdateListener>> it = listeners.iterator(); it.hasNext(); ) {
            if (it.next().get() == listener)
                it.remove();
        }
    }

    private boolean isRegistered(LocationUpdateListener listener) {
        for (WeakReference<LocationUpdateListener> lr : listeners) {
            if (lr.get() == listener)
                return true;
        }
        return false;
    }

    /**
     * Starts listening to {@link Location} updates offered by the {@link LocationManager}.
     *
     * @param owner Context from either an {@link android.app.Activity} or {@link android.app
     *              .Service}
     */
    public void tryStartListening(ContextWrapper owner) {
        if (!this.isStarted) {
            if (locationManager == null)
                this.init(owner);
            Log.i("GPS", "START");
            // When permission is missing, the method returns with isStarted still false. Only an
            // Activity can show the request; a Service owner just gets no updates.
            if (!PermissionsManager.hasGPSPermissions(app)) {
                if (owner instanceof Activity) {
                    PermissionsManager.requestGPSPermissions((Activity) owner);
                }
                return;
            }
        }
        // Also reached when already started. This registers the same listener again with a 0 ms, 0
        // m interval, so every GPS fix is delivered.
        startListening();
    }

    /**
     * Start listening to {@link Location} updates without any additional checks and redundant
     * code.
     */
    private void startListening() {
        try {
            locationManager.requestLocationUpdates(LocationManager
                    .GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException ex) {
            Log.e("permissions", "Could not remove update listener", ex);
        }

        // Set even when registration threw a SecurityException, so stopListening will still try to
        // remove the listener.
        this.isStarted = true;
    }

    /**
     * Stops listening to {@link Location} updates, clears the {@link LocationManager} and the
     * last {@link Location}.
     */
    public void stopListening() {
        if (this.isStarted) {
            Log.i("GPS", "STOP");
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ex) {
                Log.e("permissions", "Could not remove update listener", ex);
            }
            PermissionsManager.resetAskingForPermissions();
            // Clearing the manager makes the next tryStartListening re-run init. It also makes
            // isServiceEnabled and getLastKnownLocation return false and null until then.
            this.locationManager = null;
            this.lastLocation = null;
            this.isStarted = false;
        }
    }

    /**
     * Checks if the {@link LocationManager} is available and if the GPS provider
     * is enabled.
     *
     * @return boolean indicating if the {@link LocationManager} is available and if the GPS
     * provider is enabled.
     */
    public boolean isServiceEnabled() {
        return this.locationManager == null ? false : locationManager.isProviderEnabled
                (LocationManager.GPS_PROVIDER);
    }

    /**
     * Emulates a location update by randomly moving away from the last location.
     */
    public void pushTestLocation() {
        boolean bypassReliabilityCheck = false;

        Location l = new Location("gps");
        l.setLatitude(52.085450);
        l.setLongitude(5.168510);
        l.setLatitude(52.101014);
        l.setLongitude(5.185547);
        l.setAltitude(100.0);
        if (this.lastLocation != null) {
            l = new Location(lastLocation);
        }
        float distanceMultiplier = 20.85f;
        if (app.getSettings().getActiviteit() == 2) {
            distanceMultiplier = 1.5f;
        }
        if (bypassReliabilityCheck && random.nextInt(100 /* 5 out of 100 will be unreliable */) < 5) {
            distanceMultiplier = 1500.0f;
        }
        l.setLongitude(l.getLongitude() + 0.0002f * distanceMultiplier * (random
                .nextDouble() - 0.3f));
        l.setLatitude(l.getLatitude() + 0.00008f * distanceMultiplier * (random
                .nextDouble() - 0.2f));
        l.setAltitude(l.getAltitude() + 1.0f * distanceMultiplier * (random.nextDouble
                () - 0.45f));
        l.setTime(new Date().getTime());
        l.setAccuracy((float) (20 * this.random.nextDouble()));
        //add speed data if the last value isn't null
        if (this.lastLocation != null) {
            float dist = l.distanceTo(lastLocation);
            double time = 0.001 * (l.getTime() - lastLocation.getTime());
            // Location speed is in metres per second, e.g. 20 m in 2 s is 10 m/s.
            float speed = (float) (dist / time);

            l.setSpeed(speed);
        }
        //send a location update
        onLocationChanged(l);
    }

    /**
     * Gets gps signal strength.
     *
     * @return int from 0 (no signal) to 5 (great signal)
     */
    public int getGpsStrength() {
        if (app.isEmulator()) {
            // Return a random strength when running in emulator mode
            Random rand = new Random();
            return rand.nextInt(GPS_VERYGOOD);
        }
        if (this.lastLocation == null)
            return GPS_NONE;
        // In seconds. The abs() below covers a fix timestamp that is ahead of the device clock.
        float timeSinceLastFix = ((new Date().getTime()) - this.lastLocation.getTime()) / 1000f;
        float accuracy = this.lastLocation.getAccuracy();
        // TODO: change these values to Constants
        // TODO: make configurable to maximum activity speed
        timeSinceLastFix = Math.abs(timeSinceLastFix);
        // Both age and accuracy must pass each tier. For example, a fix 15 s old with 8 m accuracy
        // fails the first tier on age and returns GPS_GOOD.
        if (timeSinceLastFix < 10 && accuracy < 10)
            return GPS_VERYGOOD;
        if (timeSinceLastFix < 20 && accuracy < 25)
            return GPS_GOOD;
        if (timeSinceLastFix < 30 && accuracy < 50)
            return GPS_OK;
        if (timeSinceLastFix < 60 && accuracy < 100)
            return GPS_BAD;
        return GPS_VERYBAD;
    }

    /**
     * Checks if last known GPS signal strength is acceptable.
     *
     * @return boolean indicating if gps fix is acceptable (thus it is ok / good / very good)
     */
    public boolean isGpsStrengthOk() {
        return getGpsStrength() >= GPS_OK;
    }

    @Override
    public void onLocationChanged(Location l) {
        // always set last raw speed
        updateMovingAverageRawSpeed(l.getSpeed() * 3.6);

        // first location event shouldn't do anything else
        if (lastLocation == null) {
            // The first fix only seeds the Kalman filter and the comparison point. Because nothing
            // has been accepted yet, it is never sent to listeners or recorded.
            _kalmanFilter.SetState(l.getLatitude(), l.getLongitude(), l.getAccuracy(), l
                    .getTime());
            lastLocation = l;
            return;
        }

        // Set the location from which to calculate
        // Use last location event OR if we have accepted a location before, use last used location
        Location beforeL = lastUsedLocation == null ? lastLocation : lastUsedLocation;

        // no negative gps accuracy
        if (l.getAccuracy() < 0) {
            logGpsEvent("acc<0 | ");
            // Every rejection still stores l as lastLocation, so the next identical-position and
            // jump checks compare against the newest raw event, not the last accepted one.
            lastLocation = l;
            return;
        }

        // also do not accept locations reported at lat&lng 0,0
        if (l.getLatitude() == 0 && l.getLongitude() == 0) {
            logGpsEvent("lat==lng==0 | ");
            lastLocation = l;
            return;
        }

        // do not accept identical data for now
        if (l.getLatitude() == lastLocation.getLatitude() && l.getLongitude() == lastLocation
                .getLongitude()) {
            logGpsEvent("identical latlng | ");
            lastLocation = l;
            return;
        }

        // Kalman filter
        if (app.getSettings().getPreferenceErrorCorrectionLevel() >= 2) {
            // From here on, l is the filtered location, and distance, speed and the stored
            // DataPoint all use the filtered coordinates.
            l = _kalmanFilter.Process(l);
        }
        RunData rData = app.getRunData();

        // Measured from the last accepted location when there is one, so rejected events in
        // between do not shorten the distance.
        float dist = l.distanceTo(beforeL);

        // quick fix for too jumpie locations right after enabling location listener
        // TODO: figure out how we can use gps data right at start and prior to unreliable events
        if (!_hasAcceptedMeasurement) {
            // reject jumps of more than 100 metres until a first location was accepted
            if (dist > 100) {
                logGpsEvent("too jumpie |");
                lastLocation = l;
                return;
            }
        }

        float secondsSince = Math.abs((l.getTime() - beforeL.getTime()) / 1000f);
        // If secondsSince is 0, this gives Infinity, or NaN when dist is also 0. Math.max passes
        // NaN through, hence the check below.
        double speed = Math.max((dist / secondsSince) * 3.6, 0);

        if (Double.isNaN(speed)) {
            speed = 0;
        }

        // scale the tolerated distance to the activity's reasonable speed (in m/s, at least 1)
        float localReasonability = Math.max(1f, app.getMaxReasonableSpeed() / 3.6f);

        // last check: location must make sense relative to its accuracy and the activity's speed;
        // a jump is only tolerated if the previous event is at least 60 seconds old and the
        // calculated speed is not much higher than the raw speed
        if (l.distanceTo(lastLocation) / localReasonability > l.getAccuracy() && (secondsSince <
                60 || Math.abs(speed / rawSpeedCurrent) > 1.25)) {
            // Log why location was discarded
            logGpsEvent("dist>acc (" + speed + ") | ");
            lastLocation = l;
            return;
        }

        // most likely no gps signal if it took longer than 60 seconds to report fix
        _hasSignal = secondsSince < 60;
        // we are about to send a position update to listeners, so a proper event happened
        _hasAcceptedMeasurement = true;
        // if there still is a signal, send an update to listeners
		if (_hasSignal && listeners != null) {
			// Cleared weak references are skipped but never removed from the list.
			for (WeakReference<LocationUpdateListener> lr : listeners) {
				LocationUpdateListener l2 = lr.get();
				if (l2 != null)
					l2.onSignalReceived(l);
			}
		}

        // TODO: add distance travelled to RunManager so it can visualise the pause summary
        autoPauseListener.handleLocationChanged(l, speed);

		// Use distance calculation if we're running (and thus also took new 'speed'-data)
        if (isPositionAcceptable(l)
                && (isLongTimeNoData(secondsSince)
                || isTimeAcceptable(l) && isSpeedOk(speed, rData.getRunningTime(), secondsSince))) {
            // Distance, data points and listener updates happen only while running. The accepted
            // location and speed below are stored either way.
            if (rData.isRunning()) {

                // Calculate new data
                double movingAvgSpeed = updateMovingAverageSpeed(speed);
                // Computed before increaseDistance so the DataPoint carries the total including
                // this step.
                float newTotalDistance = rData.getDistance() + dist;

                // Update the RunManager
                rData.increaseDistance(dist);
                rData.setSpeed(movingAvgSpeed);

                // Push the new data to the database and other classes
                DataPoint p = new DataPoint(l.getLatitude(), l.getLongitude(), l.getAltitude(),
                        l.getAccuracy(), rData.getRunningTime(), newTotalDistance, rData
                        .getSpeed());
                rData.addDataPoint(p);
                this.app.getHardloopspelManager().handleNewDataPoint(p, dist);
                this._liveTrackManager.handleLocationUpdate(l, p);

                if (listeners != null) {
                    for (WeakReference<LocationUpdateListener> lr : listeners) {
                        LocationUpdateListener l2 = lr.get();
                        if (l2 != null)
                            l2.onLocationChanged(l);
                    }
                }

                _waypointManager.handleLocationUpdate(p);
            }
            // This becomes beforeL for the next event, so distance and speed are measured between
            // accepted locations.
            lastUsedLocation = l;
            lastUsedSpeed = speed;
        } else {
            if (!isTimeAcceptable(l)) {
                logGpsEvent("time not ok |");
                Log.v("LocationManagerWrapper", "Location rejected due to" +
                        " time (" + l.getTime() + " vs. " + beforeL.getTime() + ").");
            } else if (!isSpeedOk(speed, rData.getRunningTime(), secondsSince)) {
                logGpsEvent("speed not ok |");
                Log.v("LocationManagerWrapper", "Location rejected due to" +
                        " speed (" + speed + ").");
            }
        }

        // Save this location as a work-in-progress
        lastLocation = l;
    }

    /**
     * Logs an GPS event to the {@link RunData} object's 'comment' field
     *
     * @param info String for detailed info about the event
     */
    private void logGpsEvent(String info) {
        app.getRunData().appendDebugLogToComments(info);
    }

    // rejects positions within half a degree of lat&lng 0,0
    private boolean isPositionAcceptable(Location l) {
        // True when either coordinate lies outside [-0.5, 0.5].
        return !(l.getLatitude() <= 0.5) || !(l.getLatitude() >= -0.5)
                || !(l.getLongitude() <= 0.5) || !(l.getLongitude() >= -0.5);
    }

    private boolean isLongTimeNoData(float secondsSince) {
        return secondsSince >= 10.f;
    }

    private boolean isSpeedOk(double speed, long activityTimeInS, float secondsSince) {
        // always accept when no speed has been used yet
        if (lastUsedSpeed == 0)
            return true;
        // speed is ok, because under very reasonable limit
        if (speed <= app.getSettings().getMaxReasonableSpeed())
            return true;

        // speed is ok if it is less than half of the raw speed
        if (Math.abs(speed / rawSpeedCurrent) < 0.5) {
            return true;
        }

        // speed is ok if it is less than 50% above the last used speed
        if (speed < lastUsedSpeed * 1.5)
            return true;

        // speed is ok, because long time no data
        return isLongTimeNoData(secondsSince);
    }

    /**
     * Reset variables concerning GPS event data.
     */
    public void reset() {
        // Clears what the acceptance checks compare against, so the next event is accepted without
        // speed or time checks.
        this.lastUsedLocation = null;
        this.lastUsedSpeed = 0;
        this._speedAvg = 0;
        this.speedListIterator = 0;
        this.rawSpeedListIterator = 0;
        this.rawSpeedCurrent = 0;
    }

    /**
     * Test whether time between two locations is long enough (and thus allows acceptable speed
     * calculation results)
     *
     * @param l current location
     * @return boolean indicating if time elapsed between last and current location is acceptable
     */
    private boolean isTimeAcceptable(Location l) {
        // no location used yet, so any time is acceptable
        if (lastUsedLocation == null)
            return true;
        long timeDifference = l.getTime() - lastUsedLocation.getTime();
        // must be at least 0.9 seconds apart for proper calculation of speed
        return timeDifference >= 900;
    }

    private double updateMovingAverageSpeed(double speedKmh) {
        // speedListIterator counts 0..4 while filling, then stays in 5..9 so that modulo 5 keeps
        // pointing to the next slot in the ring.
        speedList[speedListIterator % speedList.length] = speedKmh;
        double speedAvg = 0;
        if (speedListIterator < speedList.length) {
            for (int i = 0; i <= speedListIterator; i++) {
                speedAvg += speedList[i];
            }
            // While filling, only the filled slots are averaged, e.g. 10 and 20 km/h after two
            // calls give 15.
            speedAvg /= (speedListIterator + 1);
            speedListIterator++;
        } else {
            for (int i = 0; i < speedList.length; i++) {
                speedAvg += speedList[i];
            }
            speedAvg /= speedList.length;
            // For example, 5 becomes 6, 9 becomes 5, so writes continue at slots 1, then 0.
            speedListIterator = speedList.length + (speedListIterator + 1) % speedList.length;
        }
        // prevent very strange NaN'md or infinite values from influencing our data and dumb
        // speed logic
        if (speedAvg < 0 || (speedAvg > 1000) || Double.isNaN(speedAvg) || Double.isInfinite
                (speedAvg)) {
            // An out-of-range average returns 0 to the caller but leaves _speedAvg at its last
            // valid value.
            speedAvg = 0;
        } else {
            _speedAvg = speedAvg;
        }

        return speedAvg;
    }

    @SuppressWarnings("unused")
    private double getMovingAverageSpeed() {
        return _speedAvg;
    }

    // updates the moving average of the raw speeds reported by the location events
    private double updateMovingAverageRawSpeed(double speedKmh) {
        rawSpeedList[rawSpeedListIterator % rawSpeedList.length] = speedKmh;
        double speedAvg = 0;
        if (rawSpeedListIterator < rawSpeedList.length) {
            for (int i = 0; i <= rawSpeedListIterator; i++) {
                speedAvg += rawSpeedList[i];
            }
            speedAvg /= (rawSpeedListIterator + 1);
            rawSpeedListIterator++;
        } else {
            for (int i = 0; i < rawSpeedList.length; i++) {
                speedAvg += rawSpeedList[i];
            }
            speedAvg /= rawSpeedList.length;
            rawSpeedListIterator = rawSpeedList.length + (rawSpeedListIterator + 1) % rawSpeedList
                    .length;
        }

        // prevent very strange NaN'md or infinite values from influencing our data and dumb
        // speed logic
        if (speedAvg < 0 || (speedAvg > 150) || Double.isNaN(speedAvg) || Double.isInfinite
                (speedAvg)) {
            // Raw averages above 150 km/h, or invalid ones, return 0 and leave rawSpeedCurrent at
            // its previous value.
            speedAvg = 0;
        } else {
            rawSpeedCurrent = speedAvg;
        }

        return speedAvg;
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    /**
     * Gets if this objects has a signal.
     */
    public boolean hasSignal() {
        return this._hasSignal;
    }

    /**
     * Gets last known user location from LocationManager's GPS provider
     *
     * @param locationProvider string specifying the name of the GPS provider
     * @return {@link Location} object if permissions and LocationManager are available and
     * location is known in cache  else null
     */
    @Nullable
    public Location getLastKnownLocation(String locationProvider) {
        // Null when permission is missing, or after stopListening until the next start.
        return PermissionsManager.hasGPSPermissions(this.app) && this.locationManager != null ?
                this.locationManager.getLastKnownLocation(locationProvider) : null;
    }
}
