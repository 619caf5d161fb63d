package nl.jalnedex.core.interfaces.events;

/**
 * A text message between phone and watch. SendToOtherDevices is true for messages the phone sends
 * to the watch, false for messages that came from it.
 */
public class WearMessageEvent {
    public final String Message;
    public final boolean SendToOtherDevices;

    public WearMessageEvent(String message, boolean sendToOtherDevices) {
        Message = message;
        SendToOtherDevices = sendToOtherDevices;
    }
}
