package nl.jalnedex.core.interfaces.events;

/**
 * Posted on the EventBus when the logged-in user changes.
 */
public class LoggedInEvent {
}
