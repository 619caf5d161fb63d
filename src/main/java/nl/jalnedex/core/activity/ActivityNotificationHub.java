package nl.jalnedex.core.activity;

/**
 * Where the workout engine reports events for the screens; it passes them on to the screens
 * subscribed with ActivitySubscriptionManager.
 */
public class ActivityNotificationHub {
    private static ActivityNotificationHub sInstance;

    public static synchronized ActivityNotificationHub getInstance() {
        if (sInstance == null)
            sInstance = new ActivityNotificationHub();
        return sInstance;
    }

    /**
     * A finished interval or a split: the map gets a pin for it.
     */
    public void notifyIntervalBucketCreated(IntervalBucket bucket) {
        ActivitySubscriptionManager.getInstance().notifyCreateMapPin(bucket);
    }

    public void notifyLiveStatusUpdate() {
        ActivitySubscriptionManager.getInstance().notifyUpdateLiveTab();
    }

    /**
     * The target was changed by the engine (a running-game tile); the screens show the new one.
     */
    public void notifyGoalChanged() {
        ActivitySubscriptionManager.getInstance().notifyPrepareTraining();
    }
}
