/*
 * Checks the event home screen built from the downloaded event configuration. Each tile shows its
 * data and opens its screen or activity, the call-to-action button and the notification badge
 * follow the configuration and the feeds, and share and rate start the system intents. HomeScreen
 * starts MainActivity once every tile is in the grid, reports the shown fragment or the next
 * started activity, and delivers newer copies of the configuration to ConfigManager. keepConfig
 * and restoreConfig surround each test, putting the ConfigManager model back and clearing any
 * stored own bib.
 */
package com.dornevik.eventapp.homescreen;

import static com.dornevik.eventapp.homescreen.HomeScreen.deliver;
import static com.dornevik.eventapp.homescreen.HomeScreen.hoursFromNow;
import static com.dornevik.eventapp.homescreen.HomeScreen.screen;
import static com.dornevik.eventapp.homescreen.HomeScreen.started;
import static com.dornevik.eventapp.homescreen.HomeScreen.texts;
import static com.dornevik.eventapp.homescreen.HomeScreen.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.models.BibClaim;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nl.jalnedex.projectx.events.R;

public class HomeTilesFragmentTest extends AppTestBase {
    /**
     * The model as it stood before the test, posted back afterwards so later tests do not start
     * from a copy delivered here.
     */
    private EventConfigurationModel original;

    @Before
    public void keepConfig() {
        original = ConfigManager.getInstance().getEventConfigurationModel();
        // BibClaimManager's static cache outlives the test's app (a process start would empty it): no own bib from earlier tests.
        BibClaimManager.clearTrackMe(EventApp.getApp());
    }

    @After
    public void restoreConfig() {
        ConfigManager.getInstance().tryPostConfigModelToBus(original);
        BibClaimManager.clearTrackMe(EventApp.getApp());
    }

    @Test
    public void tilesShowTheirDataAndOpenTheirScreens() throws Exception {
        MainActivity home = HomeScreen.start();
        // Sponsor and WebContent tiles open browser pages on this host.
        String host = "http://127.0.0.1:8732";

        // texts() lists visible texts depth first, so get(0) is the countdown tile's first text.
        assertEquals("Countdown to Dornevik City Marathon", texts(tile(home, EventTileType.CountDown)).get(0));
        assertTrue(texts(tile(home, EventTileType.EventInfo)).contains("Dornevik City Marathon"));
        assertTrue(texts(tile(home, EventTileType.LiveTracking)).contains("Follow the runners live"));
        assertTrue(texts(tile(home, EventTileType.WebContent)).contains("Program"));
        // The weather text shows up later, hence the wait rather than a plain assertion.
        waitFor(() -> texts(tile(home, EventTileType.Weather)).contains("Utrecht"));
        ImageView news = tile(home, EventTileType.News).findViewById(R.id.tile_news_image);
        ImageView photo = tile(home, EventTileType.Photos).findViewById(R.id.tile_photos_image);
        ImageView video = tile(home, EventTileType.Videos).findViewById(R.id.tile_media_generic_image);
        // waitDrawn advances the looper in 16 ms frames, so images that wait for their next draw
        // get loaded.
        HomeScreen.waitDrawn(() -> news.getDrawable() != null && photo.getDrawable() != null && video.getDrawable() != null);

        // open() returns home after each tile, so every tile below is tapped from the home grid.
        assertEquals("browser https://tracker.raceresults.example/event/1001/show/index?mode=embed", open(home, EventTileType.EventInfo));
        assertEquals("EventUpdatesFragment Latest updates", open(home, EventTileType.News));
        assertEquals("EventUpdatesFragment Facebook", open(home, EventTileType.Facebook));
        assertEquals("EventUpdatesFragment Twitter", open(home, EventTileType.Twitter));
        assertEquals("EventPhotosFragment", open(home, EventTileType.Photos));
        assertEquals("EventVideosFragment", open(home, EventTileType.Videos));
        assertEquals("LiveTrackingOverviewFragment", open(home, EventTileType.LiveTracking));
        assertEquals("browser " + host + "/page/sponsor", open(home, EventTileType.Sponsor));
        assertEquals("browser " + host + "/page/program", open(home, EventTileType.WebContent));
        assertEquals("start SelfieActivity", open(home, EventTileType.Selfie));
        assertEquals("start WorkoutActivity", open(home, EventTileType.TrackActivity));
        assertEquals("CourseViewFragment", open(home, EventTileType.CourseMap));
        // This tile is clicked on its start-plan layout, not the tile itself, and opens an
        // activity instead of a screen.
        tile(home, EventTileType.TrainingPlans).findViewById(R.id.tile_training_plan_start_plan_layout).performClick();
        assertEquals("start TrainingPlanActivity", started(home));

        // The organiser adds an "explore more events" tile.
        EventConfigurationModel more = HomeScreen.newerConfig();
        // The last tile is retyped and retitled rather than added, so the tile count stays the
        // same.
        more.Tiles.get(more.Tiles.size() - 1).Type = EventTileType.ExploreMoreEvents;
        more.Tiles.get(more.Tiles.size() - 1).Title = "More events";
        // deliver posts from a worker thread and then idles the main looper.
        deliver(more);
        waitFor(() -> texts(tile(home, EventTileType.ExploreMoreEvents)).contains("More events"));
        assertEquals("start MultiEventActivity", open(home, EventTileType.ExploreMoreEvents));
    }

    /** Taps the tile; returns what opened (a screen in the container or a started activity) and goes back home. */
    private static String open(MainActivity home, EventTileType type) throws Exception {
        tile(home, type).performClick();
        String startedActivity = started(home);
        if (startedActivity != null) return startedActivity;
        String opened = screen(home);
        HomeScreen.backHome(home);
        return opened;
    }

    @Test
    public void ctaButtonOpensLiveTrackingWhileTheRaceIsOn() throws Exception {
        // With the configuration as downloaded, the button offers live tracking from the start.
        MainActivity home = HomeScreen.start();
        Button cta = home.findViewById(R.id.main_cta_button);

        assertEquals(View.VISIBLE, cta.getVisibility());
        assertEquals("Live tracking", cta.getText().toString());
        cta.performClick();
        assertEquals("LiveTrackingOverviewFragment", screen(home));
    }

    @Test
    public void ctaButtonFollowsTheEventDates() throws Exception {
        // Each newerConfig copies the model ConfigManager holds and adds 60 s to LastModifiedUtc,
        // so every delivery is newer than the last and builds on it.
        MainActivity home = HomeScreen.start();

        EventConfigurationModel registering = HomeScreen.newerConfig();
        // Registration open from an hour ago to an hour ahead turns the button into "Register",
        // which opens RegistrationUrl in the browser.
        registering.Configuration.RegistrationOpenTimeUtc = hoursFromNow(-1);
        registering.Configuration.RegistrationCloseTimeUtc = hoursFromNow(1);
        deliver(registering);
        waitFor(() -> cta(home).getText().toString().equals("Register"));
        cta(home).performClick();
        assertEquals("browser " + registering.Configuration.RegistrationUrl, screen(home));
        HomeScreen.backHome(home);

        EventConfigurationModel soon = HomeScreen.newerConfig();
        // Registration closed and live tracking from 156 h to 168 h ahead shows "Live tracking";
        // moving the start to 180 h, past the 168 h end carried over in the copy, hides the
        // button.
        soon.Configuration.RegistrationCloseTimeUtc = hoursFromNow(-1);
        soon.Configuration.LiveTrackingAvailableFromUtc = hoursFromNow(24 * 6.5);
        soon.Configuration.LiveTrackingAvailableTillUtc = hoursFromNow(24 * 7);
        deliver(soon);
        waitFor(() -> cta(home).getText().toString().equals("Live tracking") && cta(home).getVisibility() == View.VISIBLE);
        soon = HomeScreen.newerConfig();
        soon.Configuration.LiveTrackingAvailableFromUtc = hoursFromNow(24 * 7.5);
        deliver(soon);
        waitFor(() -> cta(home).getVisibility() == View.GONE);

        EventConfigurationModel over = HomeScreen.newerConfig();
        // A live-tracking window that ended 20 hours ago shows "Results"; with no ResultsUrl and
        // the results feature off, the button is hidden again.
        over.Configuration.LiveTrackingAvailableFromUtc = hoursFromNow(-30);
        over.Configuration.LiveTrackingAvailableTillUtc = hoursFromNow(-20);
        deliver(over);
        waitFor(() -> cta(home).getText().toString().equals("Results") && cta(home).getVisibility() == View.VISIBLE);
        cta(home).performClick();
        assertEquals("ResultsFragment", screen(home));
        HomeScreen.backHome(home);
        over = HomeScreen.newerConfig();
        over.Configuration.ResultsUrl = null;
        over.Configuration.FeatureEventResultsEnabled = false;
        deliver(over);
        waitFor(() -> cta(home).getVisibility() == View.GONE);

        // With an own bib saved and live tracking running from an hour ago to five hours ahead,
        // the button reads "Start race" and opens ParticipantDetailFragment.
        BibClaimManager.saveBibClaim(home, new BibClaim(1001, new LocalDate(1973, 2, 19), "P10001", 101, "11"));
        EventConfigurationModel racing = HomeScreen.newerConfig();
        racing.Configuration.LiveTrackingAvailableFromUtc = hoursFromNow(-1);
        racing.Configuration.LiveTrackingAvailableTillUtc = hoursFromNow(5);
        deliver(racing);
        waitFor(() -> cta(home).getText().toString().equals("Start race") && cta(home).getVisibility() == View.VISIBLE);
        cta(home).performClick();
        waitFor(() -> screen(home).equals("ParticipantDetailFragment"));
    }

    @Test
    public void notificationBadgeCountsUnreadNotificationsUntilTheListIsRead() throws Exception {
        MainActivity home = HomeScreen.start();
        // Three unread notifications; the counter's parent opens the Notifications feed, and back
        // home the badge is no longer visible.
        waitFor(() -> badge(home) != null && badge(home).getVisibility() == View.VISIBLE);
        assertEquals("3", badge(home).getText().toString());

        ((View) badge(home).getParent()).performClick();
        assertEquals("EventUpdatesFragment Notifications", screen(home));
        waitFor(() -> texts(home.findViewById(R.id.newsCardListView)).contains("Drink at every water point."));

        HomeScreen.backHome(home);
        waitFor(() -> badge(home) != null && badge(home).getVisibility() != View.VISIBLE);
    }

    @Test
    public void readingAnotherFeedKeepsTheNotificationBadge() throws Exception {
        MainActivity home = HomeScreen.start();
        // Reading the Twitter feed leaves the count at 3, unlike the notifications list.
        waitFor(() -> badge(home) != null && "3".equals(badge(home).getText().toString()));

        tile(home, EventTileType.Twitter).performClick();
        waitFor(() -> texts(home.findViewById(R.id.newsCardListView)).contains("@dornevikrun"));
        HomeScreen.backHome(home);

        waitFor(() -> badge(home) != null);
        assertEquals(View.VISIBLE, badge(home).getVisibility());
        assertEquals("3", badge(home).getText().toString());
    }

    @Test
    public void aNewerConfigurationReplacesTheTilesAndTheButton() throws Exception {
        MainActivity home = HomeScreen.start();
        GridLayout grid = home.findViewById(R.id.event_home_grid_layout);

        EventConfigurationModel newer = HomeScreen.newerConfig();
        // One tile fewer and open registration: the grid shrinks to the new tile count and the
        // button becomes "Register".
        newer.Tiles.remove(newer.Tiles.size() - 1);
        newer.Configuration.RegistrationOpenTimeUtc = hoursFromNow(-1);
        newer.Configuration.RegistrationCloseTimeUtc = hoursFromNow(1);
        deliver(newer);

        waitFor(() -> grid.getChildCount() == newer.Tiles.size());
        waitFor(() -> cta(home).getText().toString().equals("Register"));
    }

    @Test
    public void shareAndRateOpenTheSystemScreens() throws Exception {
        MainActivity home = HomeScreen.start();
        // The store link carries the event referrer; share sends the event title or "Share app"
        // with it, and started() unwraps the chooser to read the inner SEND intent.
        String store = "https://play.google.com/store/apps/details?id=" + home.getPackageName() + "&referrer=event_1001";

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_home_share, 0));
        assertEquals("android.intent.action.SEND Dornevik City Marathon " + store, started(home));

        View rateShare = tile(home, EventTileType.RatingSharing);
        rateShare.findViewById(R.id.tile_rate_btn).performClick();
        assertEquals("android.intent.action.VIEW market://details?id=" + home.getPackageName(), started(home));
        rateShare.findViewById(R.id.tile_share_btn).performClick();
        assertEquals("android.intent.action.SEND Share app " + store, started(home));
    }

    /**
     * Looked up on every call, so the waitFor conditions read whatever view holds this id at that
     * moment.
     */
    private static Button cta(MainActivity home) {
        return home.findViewById(R.id.main_cta_button);
    }

    private static TextView badge(MainActivity home) {
        return home.findViewById(R.id.notifs_counter);
    }
}
