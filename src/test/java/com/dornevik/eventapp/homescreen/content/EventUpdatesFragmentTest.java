/*
 * Checks the feed lists opened from the home tiles and how a push notification affects them. The
 * first test opens the news, Twitter and Facebook lists in turn, going back home in between, and
 * checks their item counts and texts. It also refreshes the news list and opens one item in the
 * shared WebView. The second test posts a NotificationEvent on the default EventBus twice: the
 * shown Twitter list must keep its adapter, while the shown notifications list must load a new
 * one. pullToRefresh is package-visible and also used by EventMediaFragmentTest.
 */
package com.dornevik.eventapp.homescreen.content;

import static com.dornevik.eventapp.homescreen.HomeScreen.screen;
import static com.dornevik.eventapp.homescreen.HomeScreen.texts;
import static com.dornevik.eventapp.homescreen.HomeScreen.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;
import com.dornevik.eventapp.notifications.NotificationEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.lang.reflect.Field;

import nl.jalnedex.projectx.events.R;

public class EventUpdatesFragmentTest extends AppTestBase {

    @Test
    public void feedsListTheirItemsAndOpenOneInTheBrowser() throws Exception {
        MainActivity home = HomeScreen.start();

        tile(home, EventTileType.News).performClick();
        RecyclerView list = home.findViewById(R.id.newsCardListView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(6, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Course finalised"));

        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        RecyclerView.Adapter first = list.getAdapter();
        pullToRefresh(swipe);
        // A refresh replaces the adapter object, so a different instance plus a stopped spinner
        // marks the end of the reload; the count of 6 is then checked again on the new data.
        waitFor(() -> list.getAdapter() != first && !swipe.isRefreshing());
        assertEquals(6, list.getAdapter().getItemCount());

        waitFor(() -> list.getChildCount() > 0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        String page = "http://127.0.0.1:8732/page/course-finalised";
        assertEquals("browser " + page, screen(home));
        WebView web = home.findViewById(R.id.shared_browser_webview);
        // Checks that the WebView actually loaded the page, not only that the browser screen is
        // shown.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        home.onBackPressed();
        assertEquals("EventUpdatesFragment Latest updates", screen(home));
        HomeScreen.backHome(home);

        tile(home, EventTileType.Twitter).performClick();
        RecyclerView tweets = home.findViewById(R.id.newsCardListView);
        waitFor(() -> texts(tweets).contains("@dornevikrun"));
        assertEquals(4, tweets.getAdapter().getItemCount());
        assertTrue(texts(tweets).contains("Warming up on the Stadsplein #dornevikmarathon"));
        assertTrue(texts(tweets).contains("42"));
        HomeScreen.backHome(home);

        tile(home, EventTileType.Facebook).performClick();
        RecyclerView posts = home.findViewById(R.id.newsCardListView);
        waitFor(() -> texts(posts).contains("Over 400 volunteers make this day possible."));
        assertEquals(3, posts.getAdapter().getItemCount());
    }

    @Test
    public void aPushReloadsOnlyTheNotificationsList() throws Exception {
        MainActivity home = HomeScreen.start();

        tile(home, EventTileType.Twitter).performClick();
        RecyclerView tweets = home.findViewById(R.id.newsCardListView);
        waitFor(() -> texts(tweets).contains("@dornevikrun"));
        RecyclerView.Adapter shown = tweets.getAdapter();
        EventBus.getDefault().post(new NotificationEvent(1001, "The marathon starts in 15 minutes.", null, null, null, null));
        // A reload would answer from the local stand-in within a few milliseconds; give it half a second.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Same adapter object: the Twitter list did not reload on the push.
        assertSame(shown, tweets.getAdapter());
        assertTrue(texts(tweets).contains("@dornevikrun"));
        HomeScreen.backHome(home);

        waitFor(() -> home.findViewById(R.id.notifs_counter) != null);
        ((ViewGroup) home.findViewById(R.id.notifs_counter).getParent()).performClick();
        RecyclerView notifications = home.findViewById(R.id.newsCardListView);
        waitFor(() -> texts(notifications).contains("Drink at every water point."));
        RecyclerView.Adapter before = notifications.getAdapter();
        EventBus.getDefault().post(new NotificationEvent(1001, "The marathon starts in 15 minutes.", null, null, null, null));
        // On this list the push must trigger a reload, seen as a new adapter instance.
        waitFor(() -> notifications.getAdapter() != before);
        // The reloaded list holds notifications, not the tweets shown earlier.
        assertFalse(texts(notifications).contains("@dornevikrun"));
    }

    /** Starts the refresh the way a pull does: the spinner shows and the layout's listener runs. */
    static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private mListener field is read by reflection and called directly; getDeclaredField
        // throws NoSuchFieldException if the field has another name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
