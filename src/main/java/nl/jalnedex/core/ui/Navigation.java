package nl.jalnedex.core.ui;

public class Navigation {
    /**
     * The pages of the main screen. The names are saved in state and sent to analytics, so they
     * must not change.
     */
    public enum MenuItems {
        EventInformation,
        EventAbout,
        EventCourseMap,
        EventLatestUpdates,
        LiveTracking,
        Facebook,
        Twitter,
        Workout,
        TrainingPlans,
        Leaderboards,
        EventResults,
        Settings,
        TakeSelfie,
        EventPhotos,
        EventVideos,
        Debug,
        RecordEventActivity,
        PersonalPhotosAndVideos,
        ExploreMoreEvents,
        Browser
    }
}
