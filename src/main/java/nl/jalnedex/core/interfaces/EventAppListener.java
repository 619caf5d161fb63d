package nl.jalnedex.core.interfaces;

/**
 * Implemented by the event app's Application; live positions carry its registration id.
 */
public interface EventAppListener {
    String getRegistrationId();
}
