package nl.jalnedex.core.activity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.bluetooth.Sensor;
import nl.jalnedex.core.bluetooth.SensorManager;
import nl.jalnedex.core.wear.HandHeldWrapper;

/**
 * The data of the running workout: its state, running time, distance, speed, heart rate, the
 * recorded points (in DataPointSafe) with their interval table, and what it is set up for
 * (Inschrijving). Distances are in metres, times in seconds and speeds in km/h.
 *
 * A workout is stopped until start(); pause() and start() alternate while it runs; stop() ends it
 * and reset() clears it for the next one. The running time counts only while running.
 */
public class RunData {
    private static final int STATE_STOPPED = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;

    private final BaseApplication mApp;
    private final IntervalCalculator mIntervalCalculator;
    private final LiveTrackManager mLiveTrackManager;

    private int mState = STATE_STOPPED;
    private long mRunningTimeMs;
    /**
     * Wall-clock time of the last start, while running.
     */
    private long mResumedAtMs;
    private Date mStarttime;
    private float mDistance;
    private double mSpeed;
    private boolean mHasHeartRateData;
    private Inschrijving mInschrijving;

    public String backupId;
    public String userComments;
    public Integer emiScore;
    public Integer uitrustingId;
    public Integer activityFeeling;

    public boolean shouldRefreshInschrijving;
    /**
     * Plan time minus running time, set when the user jumps to another exercise.
     */
    public int oefeningCorrectieOffsetTime;
    public boolean isTrainingVoltooid;
    public int previousOefeningNumber;

    public DataPoint previousLiveUpdatePoint;
    public long previousLiveUpdateInSecondes;
    /**
     * The cadence at the latest point.
     */
    public int previousCadence;

    public Map<Integer, HexagonState> hardloopspelTegelState = new HashMap<>();
    public Integer currentHardloopspelTegelId;

    /**
     * Built in the Application's constructor, so this must not touch resources or settings.
     */
    public RunData(BaseApplication app) {
        mApp = app;
        mIntervalCalculator = new IntervalCalculator(app);
        mLiveTrackManager = new LiveTrackManager(app);
    }

    /**
     * km/h over a stretch; 0 when no time passed.
     */
    public static float calculateSpeed(float meters, float seconds) {
        return seconds == 0 ? 0f : meters / seconds * 3.6f;
    }

    /**
     * Seconds per kilometre, or per mile when the units are imperial. 0 km/h gives an infinite
     * pace, which the formatters show as no pace.
     */
    public static float calculatePaceFromSpeed(float kmPerHour) {
        float secondsPerKm = 3600f / kmPerHour;
        BaseApplication app = BaseAppSettings.app;
        if (app != null && !app.getSettings().speedUnitIsMetric())
            return secondsPerKm * 1.609344f;
        return secondsPerKm;
    }

    /**
     * Seconds needed for the distance at the speed; 0 for a speed of 0.
     */
    public static float calculateTimeFromDistanceAndSpeed(float meters, float kmPerHour) {
        return kmPerHour == 0 ? 0f : meters / (kmPerHour / 3.6f);
    }

    public static double kmhToSecondsPerKm(double kmPerHour) {
        return 3600d / kmPerHour;
    }

    public static double secondsPerKmToSecondsPer100M(double secondsPerKm) {
        return secondsPerKm / 10d;
    }

    public static double secondsPerKmToSecondsPer100Yd(double secondsPerKm) {
        // 100 yards is 91.44 m
        return secondsPerKm * 0.09144d;
    }

    public boolean isRunning() {
        return mState == STATE_RUNNING;
    }

    public boolean isPaused() {
        return mState == STATE_PAUSED;
    }

    public boolean isStopped() {
        return mState == STATE_STOPPED;
    }

    public void start() {
        if (mState == STATE_RUNNING)
            return;
        if (mStarttime == null)
            mStarttime = new Date();
        mResumedAtMs = System.currentTimeMillis();
        mState = STATE_RUNNING;
    }

    public void pause() {
        if (mState == STATE_RUNNING)
            mRunningTimeMs += System.currentTimeMillis() - mResumedAtMs;
        mState = STATE_PAUSED;
    }

    public void stop() {
        if (mState == STATE_RUNNING)
            mRunningTimeMs += System.currentTimeMillis() - mResumedAtMs;
        mState = STATE_STOPPED;
    }

    /**
     * Takes a stopped workout back to paused, so it goes on with its data instead of starting anew.
     */
    public void unstop() {
        if (mState == STATE_STOPPED)
            mState = STATE_PAUSED;
    }

    /**
     * Clears everything of the workout, including the Inschrijving; the running-game tile state
     * has its own reset.
     */
    public void reset() {
        mState = STATE_STOPPED;
        mRunningTimeMs = 0;
        mStarttime = null;
        mDistance = 0;
        mSpeed = 0;
        mHasHeartRateData = false;
        backupId = null;
        userComments = null;
        emiScore = null;
        uitrustingId = null;
        activityFeeling = null;
        previousLiveUpdatePoint = null;
        previousLiveUpdateInSecondes = 0;
        previousCadence = 0;
        DataPointSafe.clearMetingen();
        mIntervalCalculator.clear(true);
        resetInschrijving();
    }

    public long getRunningTime() {
        long ms = mRunningTimeMs;
        if (mState == STATE_RUNNING)
            ms += System.currentTimeMillis() - mResumedAtMs;
        return ms / 1000;
    }

    public void setRunningTime(int seconds) {
        mRunningTimeMs = seconds * 1000L;
        mResumedAtMs = System.currentTimeMillis();
    }

    /**
     * Set at the first start; until then the current time.
     */
    public Date getStarttime() {
        return mStarttime != null ? mStarttime : new Date();
    }

    public int getDistance() {
        return (int) mDistance;
    }

    public void increaseDistance(float meters) {
        mDistance += meters;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public void setSpeed(double kmPerHour) {
        mSpeed = kmPerHour;
    }

    public double getAverageSpeed() {
        return calculateSpeed(mDistance, getRunningTime());
    }

    /**
     * An estimate from body weight (70 kg when unknown) and distance: about 1 kcal per kg per km
     * running, less walking or cycling.
     */
    public int getKcal() {
        BaseAppSettings settings = mApp.getSettings();
        Integer weight = settings.getGewichtInKg();
        float factor = 1f;
        if (settings.getActiviteit() == BaseAppSettings.ACTIVITEIT_FIETSEN)
            factor = 0.3f;
        else if (settings.getActiviteit() == BaseAppSettings.ACTIVITEIT_WANDELEN)
            factor = 0.6f;
        return Math.round((weight == null || weight <= 0 ? 70 : weight) * mDistance / 1000f * factor);
    }

    /**
     * The current heart rate from the watch or else the heart-rate sensor; 0 when there is none.
     */
    public int getHeartBpm() {
        HandHeldWrapper wear = mApp.getHandHeldWrapper();
        if (wear != null && wear.getHasHeartRate() && wear.getHeartRate() > 0)
            return Math.round(wear.getHeartRate());
        Sensor.SensorDataSet data = sensorData();
        if (data != null && data.hasHeartRate())
            return data.getHeartRate().getValue();
        return 0;
    }

    /**
     * True once any point of this workout had a heart rate.
     */
    public boolean hasHeartRateData() {
        return mHasHeartRateData;
    }

    private Sensor.SensorDataSet sensorData() {
        SensorManager sensor = mApp.getSensorManager();
        return sensor == null ? null : sensor.getSensorDataSet();
    }

    /**
     * Records the point with the current heart rate and cadence, and runs the interval table on it.
     */
    public void addDataPoint(DataPoint point) {
        int bpm = getHeartBpm();
        if (bpm > 0) {
            point.hartslag = bpm;
            mHasHeartRateData = true;
        }
        Sensor.SensorDataSet data = sensorData();
        if (data != null && data.hasCadence())
            point.cadence = data.getCadence().getValue();
        previousCadence = point.cadence;

        DataPointSafe.addDataPoint(point);
        mIntervalCalculator.updateIntervals(point);
    }

    public String getBackupId() {
        if (backupId == null)
            backupId = UUID.randomUUID().toString();
        return backupId;
    }

    /**
     * Appends a GPS log line to the comments, only at the beta error-correction level, where the
     * log travels with the saved workout.
     */
    public void appendDebugLogToComments(String info) {
        if (mApp.getSettings().getPreferenceErrorCorrectionLevel() == BaseAppSettings.ERROR_CORRECTION_HIGH_BETA)
            userComments = userComments == null ? info : userComments + info;
    }

    public IntervalCalculator getIntervalCalculator() {
        return mIntervalCalculator;
    }

    public LiveTrackManager getLiveTrackManager() {
        return mLiveTrackManager;
    }

    public Inschrijving getInschrijving() {
        return mInschrijving;
    }

    public boolean hasInschrijving() {
        return mInschrijving != null;
    }

    /**
     * The route is redrawn, and a training plan's exercises fill the exercise table.
     */
    public void setInschrijving(Inschrijving inschrijving) {
        mInschrijving = inschrijving;
        shouldRefreshInschrijving = true;
        if (inschrijving != null && inschrijving.hasOefeningen())
            mIntervalCalculator.initOefeningenAlsIntervallen(inschrijving.Oefeningen);
    }

    public void resetInschrijving() {
        mInschrijving = null;
        shouldRefreshInschrijving = true;
        oefeningCorrectieOffsetTime = 0;
        isTrainingVoltooid = false;
        previousOefeningNumber = 0;
        DataPointSafe.clearOefeningen();
    }

    public void resetTegelState() {
        hardloopspelTegelState.clear();
        currentHardloopspelTegelId = null;
    }
}
