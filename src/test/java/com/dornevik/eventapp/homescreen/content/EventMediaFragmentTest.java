/*
 * Checks the photo and video lists opened from their home tiles. The photos tile shows a
 * two-column grid of eight items without the video overlay. A pull to refresh swaps in a new
 * adapter, and tapping a photo opens its large image in the in-app browser, from which back
 * returns to the photos screen. The videos tile lists three items with the overlay shown, and
 * tapping one starts a VIEW intent for its link.
 */
package com.dornevik.eventapp.homescreen.content;

import static com.dornevik.eventapp.homescreen.HomeScreen.screen;
import static com.dornevik.eventapp.homescreen.HomeScreen.started;
import static com.dornevik.eventapp.homescreen.HomeScreen.texts;
import static com.dornevik.eventapp.homescreen.HomeScreen.tile;
import static org.junit.Assert.assertEquals;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;

import org.junit.Test;

import nl.jalnedex.projectx.events.R;

public class EventMediaFragmentTest extends AppTestBase {

    @Test
    public void photosAndVideosShowInAGridAndOpenOnTap() throws Exception {
        MainActivity home = HomeScreen.start();

        tile(home, EventTileType.Photos).performClick();
        RecyclerView photos = home.findViewById(R.id.event_media_recycler_view);
        // Both the adapter and the first rows appear only after loading, so the checks below wait
        // for both.
        waitFor(() -> photos.getAdapter() != null && photos.getChildCount() > 0);
        assertEquals(2, ((GridLayoutManager) photos.getLayoutManager()).getSpanCount());
        assertEquals(8, photos.getAdapter().getItemCount());
        assertEquals("Photo 1", texts(photos.getChildAt(0)).get(0));
        assertEquals(View.GONE, photos.getChildAt(0).findViewById(R.id.event_media_video_overlay_image).getVisibility());

        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        RecyclerView.Adapter first = photos.getAdapter();
        EventUpdatesFragmentTest.pullToRefresh(swipe);
        // A finished refresh shows as a new adapter instance with the spinner stopped and rows
        // bound again; the click below needs a bound first row.
        waitFor(() -> photos.getAdapter() != first && !swipe.isRefreshing() && photos.getChildCount() > 0);

        photos.getChildAt(0).performClick();
        assertEquals("browser http://127.0.0.1:8732/img/photo1_large.png", screen(home));
        home.onBackPressed();
        assertEquals("EventPhotosFragment", screen(home));
        // Back on the home grid, so the videos tile can be clicked.
        HomeScreen.backHome(home);

        tile(home, EventTileType.Videos).performClick();
        RecyclerView videos = home.findViewById(R.id.event_media_recycler_view);
        waitFor(() -> videos.getAdapter() != null && videos.getChildCount() > 0);
        assertEquals(3, videos.getAdapter().getItemCount());
        assertEquals("Course preview", texts(videos.getChildAt(0)).get(0));
        assertEquals(View.VISIBLE, videos.getChildAt(0).findViewById(R.id.event_media_video_overlay_image).getVisibility());
        videos.getChildAt(0).performClick();
        // A video leaves the app through an intent, while a photo stays in the in-app browser.
        assertEquals("android.intent.action.VIEW http://www.youtube.com/watch?v=dVk4c0CrS01", started(home));
    }
}
