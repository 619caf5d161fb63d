/*
 * Checks that the home screen's countdown tile draws the time left to the event as flip-clock
 * digit images. The test saves the active event configuration and starts the home screen. It then
 * delivers a newer configuration whose event date lies just over two days ahead, waits until the
 * seconds digit has an image, and compares the day, hour and first minute digits with drawable
 * resources. Afterwards the saved configuration is posted back, so later tests start from the same
 * one.
 */
package com.dornevik.eventapp.homescreen.cards;

import static com.dornevik.eventapp.homescreen.HomeScreen.deliver;
import static com.dornevik.eventapp.homescreen.HomeScreen.hoursFromNow;
import static com.dornevik.eventapp.homescreen.HomeScreen.tile;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;

import nl.jalnedex.projectx.events.R;

public class OverviewCountdownCardTest extends AppTestBase {
    /**
     * Configuration active before the test; keepConfig fills it and restoreConfig posts it back.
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
    public void countdownShowsTheTimeLeftOnTheFlipClock() throws Exception {
        // The countdown reads System.currentTimeMillis(), which the host runs on its own clock: set it to now.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        MainActivity home = HomeScreen.start();
        EventConfigurationModel ahead = HomeScreen.newerConfig();
        // 2*24 + 1 + 50/60 + 30/3600 hours is 2 days, 1 hour, 50 minutes and 30 seconds; the extra
        // 30 seconds keep the minute digits at 50 as long as the test reaches the checks within
        // that time.
        ahead.Configuration.EventDateUtc = hoursFromNow(2 * 24 + 1 + 50 / 60.0 + 30 / 3600.0);
        deliver(ahead);

        View countdown = tile(home, EventTileType.CountDown);
        // frame gives 0 while a digit has no drawable, so this waits until the seconds digit has
        // been drawn; the digit checks below rely on the clock having been drawn once.
        waitFor(() -> frame(countdown, R.id.dcSecond1) != 0);
        assertEquals(View.VISIBLE, countdown.findViewById(R.id.countdown_timer).getVisibility());
        // 002 days, 01 hours, 50 minutes left.
        assertEquals(R.drawable.flip_9_0, frame(countdown, R.id.dcDay1));
        assertEquals(R.drawable.flip_1_2, frame(countdown, R.id.dcDay2));
        assertEquals(R.drawable.flip_1_0, frame(countdown, R.id.dcHour0));
        assertEquals(R.drawable.flip_2_1, frame(countdown, R.id.dcHour1));
        assertEquals(R.drawable.flip_4_5, frame(countdown, R.id.dcMinute0));
    }

    /**
     * Returns the resource id that a digit's drawable was created from, read through its
     * Robolectric shadow, or 0 when the ImageView has no drawable yet.
     */
    private static int frame(View countdown, int digit) {
        ImageView view = countdown.findViewById(digit);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
