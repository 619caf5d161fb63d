package nl.jalnedex.core.interfaces;

/**
 * The host of the save screen hears how saving the workout online went.
 */
public interface ActivitySaveListener {
    void activitySavedSucces();

    void activitySavedFailed();
}
