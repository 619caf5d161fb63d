package nl.jalnedex.core.interfaces.events;

/**
 * A snapshot of the running workout for the watch, posted on every timer tick.
 */
public class WearActivityDataEvent {
    public long RunningTime;
    public String Speed;
    public String SpeedUnit;
    public String Distance;
    public String DistanceUnit;
    public int State;
    public int PausedState;
    public int HeartRate;
    public long IntervalProgress;
    public int IntervalProgressMax;
    public String IntervalBigCounterText;
    public String IntervalSmallCounterSubText;
    public String IntervalOfOefeningText;
}
