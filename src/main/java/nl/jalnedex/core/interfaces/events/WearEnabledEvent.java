package nl.jalnedex.core.interfaces.events;

/**
 * Posted when the watch service starts (true) or stops (false).
 */
public class WearEnabledEvent {
    public final boolean WearServiceEnabled;

    public WearEnabledEvent(boolean wearServiceEnabled) {
        WearServiceEnabled = wearServiceEnabled;
    }
}
