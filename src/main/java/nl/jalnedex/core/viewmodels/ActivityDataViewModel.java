/*
 * Holds the workout screen's live values in trackable fields that bound views observe. Getters are
 * public, but setters and the constructor are package-private, so only classes in this package, in
 * practice ActivityViewModel, can create an instance or change its values. All values are replaced
 * on each timer tick and GPS update rather than changed step by step.
 */
package nl.jalnedex.core.viewmodels;

import com.solvorio.trackable.TrackableField;
import com.solvorio.trackable.TrackableInt;

/**
 * The live values of the workout screen, bindable by name: State (1 GPS off, 2 searching, 3
 * running, 4 ready), PausedState (0 not paused, 1 paused, 3 auto-paused), RunningTime (seconds),
 * Distance and Speed as display text with their units, NonFormattedDistanceInMeters, Calories and
 * Heartrate. ActivityViewModel fills them.
 */
public class ActivityDataViewModel {
    private final TrackableInt mState = new TrackableInt();
    private final TrackableInt mPausedState = new TrackableInt();
    /**
     * Starts at 0 and empty texts, so bindings have something to show before the first update
     * arrives.
     */
    private final TrackableField<Long> mRunningTime = new TrackableField<>(0L);
    private final TrackableField<String> mDistance = new TrackableField<>("");
    private final TrackableField<String> mDistanceUnit = new TrackableField<>("");
    private final TrackableField<String> mSpeed = new TrackableField<>("");
    private final TrackableField<String> mSpeedUnit = new TrackableField<>("");
    /**
     * Raw metres next to the formatted text, for code that needs the number and not the display
     * string.
     */
    private final TrackableInt mNonFormattedDistanceInMeters = new TrackableInt();
    private final TrackableInt mCalories = new TrackableInt();
    private final TrackableInt mHeartrate = new TrackableInt();

    /**
     * The state starts as searching, so the screen shows the GPS search until ActivityViewModel
     * has checked GPS.
     */
    ActivityDataViewModel() {
        mState.set(ActivityViewModel.STATE_SEARCHING);
    }

    public int getState() {
        return mState.get();
    }

    /**
     * Takes one of the STATE_ constants of ActivityViewModel.
     */
    void setState(int value) {
        mState.set(value);
    }

    public int getPausedState() {
        return mPausedState.get();
    }

    /**
     * Takes one of the PAUSED_ constants; 2 is not used.
     */
    void setPausedState(int value) {
        mPausedState.set(value);
    }

    public long getRunningTime() {
        return mRunningTime.get();
    }

    void setRunningTime(long value) {
        mRunningTime.set(value);
    }

    public String getDistance() {
        return mDistance.get();
    }

    void setDistance(String value) {
        mDistance.set(value);
    }

    public String getDistanceUnit() {
        return mDistanceUnit.get();
    }

    void setDistanceUnit(String value) {
        mDistanceUnit.set(value);
    }

    public String getSpeed() {
        return mSpeed.get();
    }

    void setSpeed(String value) {
        mSpeed.set(value);
    }

    public String getSpeedUnit() {
        return mSpeedUnit.get();
    }

    void setSpeedUnit(String value) {
        mSpeedUnit.set(value);
    }

    public int getNonFormattedDistanceInMeters() {
        return mNonFormattedDistanceInMeters.get();
    }

    /**
     * Unformatted metres; setDistance receives the same value as display text.
     */
    void setNonFormattedDistanceInMeters(int value) {
        mNonFormattedDistanceInMeters.set(value);
    }

    public int getCalories() {
        return mCalories.get();
    }

    void setCalories(int value) {
        mCalories.set(value);
    }

    public int getHeartrate() {
        return mHeartrate.get();
    }

    void setHeartrate(int value) {
        mHeartrate.set(value);
    }
}
