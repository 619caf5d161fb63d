/*
 * Checks that the live-tracking tile chooses its title and description by where the current time
 * falls against the live-tracking window. The test starts the home screen once and, through
 * showWindow, delivers three configurations in turn: a window around now, one that opens later and
 * one that has ended. After each delivery it waits until the tile's texts, read in order, equal
 * the exact pair expected for that case. The tile must therefore follow every new configuration,
 * not just the one present at start.
 */
package com.dornevik.eventapp.homescreen.cards;

import static com.dornevik.eventapp.homescreen.HomeScreen.deliver;
import static com.dornevik.eventapp.homescreen.HomeScreen.hoursFromNow;
import static com.dornevik.eventapp.homescreen.HomeScreen.texts;
import static com.dornevik.eventapp.homescreen.HomeScreen.tile;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

public class OverviewLiveTrackingCardTest extends AppTestBase {
    /**
     * Configuration active before the test, posted back afterwards so later tests are not affected
     * by the windows set here.
     */
    private EventConfigurationModel original;

    @Before
    public void keepConfig() {
        original = ConfigManager.getInstance().getEventConfigurationModel();
    }

    @After
    public void restoreConfig() {
        ConfigManager.getInstance().tryPostConfigModelToBus(original);
    }

    @Test
    public void textsFollowTheLiveTrackingWindow() throws Exception {
        MainActivity home = HomeScreen.start();

        // From one hour ago till five hours ahead: now lies inside the window, so the "under way"
        // texts are expected.
        showWindow(home, hoursFromNow(-1), hoursFromNow(5));
        waitFor(() -> texts(tile(home, EventTileType.LiveTracking)).equals(Arrays.asList("Live tracking",
                "Dornevik City Marathon is under way. Follow the participants live.")));

        // Opens in two hours: the window has not started yet, so the "opens soon" texts are
        // expected.
        showWindow(home, hoursFromNow(2), hoursFromNow(8));
        waitFor(() -> texts(tile(home, EventTileType.LiveTracking)).equals(Arrays.asList("Live tracking",
                "Live tracking for Dornevik City Marathon opens soon. Add the participants you want to follow.")));

        // Ended two hours ago: the window is over, so the replay title and text are expected.
        showWindow(home, hoursFromNow(-8), hoursFromNow(-2));
        waitFor(() -> texts(tile(home, EventTileType.LiveTracking)).equals(Arrays.asList("Live tracking replay",
                "Watch the race of Dornevik City Marathon again.")));
    }

    /** A newer configuration whose live-tracking tile has no texts of its own, so the card picks them by time. */
    private static void showWindow(MainActivity home, Date from, Date till) throws Exception {
        EventConfigurationModel config = HomeScreen.newerConfig();
        config.Configuration.LiveTrackingAvailableFromUtc = from;
        config.Configuration.LiveTrackingAvailableTillUtc = till;
        // Only LiveTracking tiles lose their title and description; tiles of other types keep
        // theirs.
        for (EventConfigurationModel.EventTileSummary tile : config.Tiles) {
            if (tile.Type == EventTileType.LiveTracking) {
                tile.Title = null;
                tile.Description = null;
            }
        }
        deliver(config);
    }
}
