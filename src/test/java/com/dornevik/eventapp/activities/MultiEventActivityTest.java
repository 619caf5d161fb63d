/*
 * These tests turn the app into a multi-event app by rewriting, via reflection, the configuration
 * object the StubApiServer serves. The rewritten configuration is a series holding the original
 * event plus five copies with other ids, cities, coordinates and dates relative to now. A copy of
 * the unchanged configuration is kept so the copies and the After step can reuse it. The Before
 * step waits until ConfigManager has taken the series in, and the After step posts the single
 * event back. The tests cover picking an event, which restarts MainActivity on it. They also cover
 * a news tile that follows the picked event, and the picker's featured, upcoming and past lists,
 * its search and its sort orders.
 */
package com.dornevik.eventapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.AppTestBase;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.homescreen.EventTileType;
import com.dornevik.eventapp.homescreen.HomeScreen;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.messaging.NotificationHub;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ISODateSerializer;
import stubs.api.StubApiServer;

/**
 * The shipped configuration is a single event. Here the stand-in serves a series instead: the
 * marathon plus five more events, the way a multi-event app's configuration reads.
 */
public class MultiEventActivityTest extends AppTestBase {
    /**
     * One day in milliseconds, used for event dates relative to now.
     */
    private static final long DAY = 86400000L;
    /**
     * Deep copy of the served configuration taken before the series is written into it; it is the
     * template for each sub-event and what After restores.
     */
    private static JsonObject singleEvent;

    @BeforeClass
    public static void serveASeries() throws Exception {
        // The object returned is the one the server serves, so the edits below change the server's
        // responses.
        JsonObject config = standInConfig();
        // Copied first, because the edits further down modify config in place.
        singleEvent = config.deepCopy();
        JsonArray subEvents = new JsonArray();
        subEvents.add(singleEvent.deepCopy());
        // Offsets from now: +30 and +10 days are upcoming, and -60 and -20 days are past. null
        // becomes the year 2099 in subEvent.
        subEvents.add(subEvent(2002, "Harbour Run", "Rotterdam", 30 * DAY, 51.92, 4.48));
        subEvents.add(subEvent(2003, "Forest Trail", "Arnhem", -60 * DAY, 51.98, 5.91));
        subEvents.add(subEvent(2004, "Night Run", "Amsterdam", 10 * DAY, 52.37, 4.90));
        subEvents.add(subEvent(2005, "Academy Kids Run", "Zwolle", null, 52.51, 6.09));
        subEvents.add(subEvent(2006, "Winter Run", "Groningen", -20 * DAY, 53.22, 6.57));
        config.getAsJsonObject("Configuration").addProperty("Id", 1000);
        config.getAsJsonObject("Configuration").addProperty("Name", "Dornevik Run Series");
        config.getAsJsonObject("Configuration").addProperty("IsMultiEventApp", true);
        config.getAsJsonObject("Configuration").addProperty("SeriesFeaturedEventId", 2004);
        config.add("SubEvents", subEvents);
    }

    /** The app fetches its configuration at start; the series must have arrived. */
    @Before
    public void seriesLoaded() throws Exception {
        // Configuration arrives asynchronously after the app starts, so each test waits for the
        // multi-event flag.
        waitFor(() -> ConfigManager.getInstance().getParentModel().Configuration.IsMultiEventApp);
    }

    /** Later test classes start from the shipped single-event configuration again. */
    @After
    public void backToSingleEvent() {
        // Date fields need the ISO serializer. "{host}" is replaced with the server base URL
        // because the raw served JSON holds it as a placeholder.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateSerializer()).create();
        ConfigManager.getInstance().tryPostConfigModelToBus(gson.fromJson(
                singleEvent.toString().replace("{host}", "http://127.0.0.1:8732"), EventConfigurationModel.class));
    }

    /** Choosing an event keeps it, drops the follows, registers push for it and restarts MainActivity on it. */
    @Test
    public void choosingAnEventRestartsTheAppOnIt() throws Exception {
        // Picking an event: first launch goes to the picker, and the pick stores the event, drops
        // the follows, updates push tags and restarts MainActivity.
        EventApp app = EventApp.getApp();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent pickerIntent = nextStarted(first);
        assertEquals(MultiEventActivity.class.getName(), pickerIntent.getComponent().getClassName());
        assertTrue(first.isFinishing());
        // A follow for the marathon is added so the test can check that picking an event clears
        // follows.
        app.getLiveTrackingManager().mCurrentlyTrackingParticipants.add(new Gson().fromJson("{\"EventId\":1001,\"ExternalId\":\"P10001\"}", Registration.class));

        MultiEventActivity picker = Robolectric.buildActivity(MultiEventActivity.class, pickerIntent).setup().get();
        RecyclerView promoted = picker.findViewById(R.id.recycler_view_top);
        rowShowing(promoted, "Utrecht").performClick();

        assertEquals(1001, MultiEventSettingsHelper.getCurrentEventId(app));
        assertTrue(MultiEventSettingsHelper.getVisitedEventIdsFromSettings(app).contains(1001));
        assertTrue(app.getLiveTrackingManager().mCurrentlyTrackingParticipants.isEmpty());
        assertTrue(picker.isFinishing());
        Intent restart = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Only the two flags are masked out and compared; other flags on the intent are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The push registration is saved asynchronously. It ends up tagged with the picked event
        // and with the series id 1000 from the configuration.
        waitFor(() -> NotificationHub.getStoredRegistration(app) != null
                && NotificationHub.getStoredRegistration(app).getTags().contains("event:1001"));
        assertTrue(NotificationHub.getStoredRegistration(app).getTags().contains("event:1000"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Once an event is chosen, MainActivity does not start the picker again.
        assertEquals(null, nextStarted(main));
        assertEquals(Integer.valueOf(1001), app.getEventId());
        waitFor(() -> main.findViewById(R.id.weather_location_name) != null
                && "Utrecht".contentEquals(((TextView) main.findViewById(R.id.weather_location_name)).getText()));
        assertEquals("Dornevik City Marathon", main.getSupportActionBar().getTitle().toString());
        // The drawer header's switch button leads back to the picker.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The drawer header button leads back to the picker.
        header.findViewById(R.id.main_navigation_list_header_multi_button).performClick();
        assertEquals(MultiEventActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** After another event is picked, the news tile shows that event's news, the items of the feed it opens. */
    @Test
    public void theNewsTileFollowsThePickedEvent() throws Exception {
        // News tile: the server's data set is switched to event 2002 before it is picked, then the
        // tile must open a six-item feed.
        MultiEventActivity picker = Robolectric.buildActivity(MultiEventActivity.class).setup().get();
        // From here the stand-in's data set is the Harbour Run's: the built-in event has no news.
        Object server = field(StubApiServer.class, null, "running");
        Object handlers = field(server.getClass(), server, "event");
        Field eventId = handlers.getClass().getDeclaredField("eventId");
        eventId.setAccessible(true);
        eventId.setInt(handlers, 2002);
        try {
            rowShowing(picker.findViewById(R.id.recycler_view_top), "Rotterdam").performClick();
            assertEquals(Integer.valueOf(2002), EventApp.getApp().getEventId());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
            waitFor(() -> main.findViewById(R.id.tile_news_image) != null);
            ImageView news = main.findViewById(R.id.tile_news_image);
            HomeScreen.waitDrawn(() -> news.getDrawable() != null);

            HomeScreen.tile(main, EventTileType.News).performClick();
            waitFor(() -> main.findViewById(R.id.newsCardListView) != null);
            RecyclerView feed = main.findViewById(R.id.newsCardListView);
            waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 6);
        } finally {
            // Restored in finally, so a failing test still leaves the server and the static races
            // cache on the marathon for later tests.
            eventId.setInt(handlers, 1001);
            // The process-wide races cache holds the Harbour Run's; later tests start on the marathon.
            ReflectionHelpers.setStaticField(EventRacesHelper.class, "eventRacesModel", null);
        }
    }

    /** Featured first, upcoming and past apart, search, and the four sort orders. */
    @Test
    public void listsSearchAndSorting() throws Exception {
        // Picker lists, search and sorting, checked against the six events built in serveASeries.
        EventApp app = EventApp.getApp();
        MultiEventActivity picker = Robolectric.buildActivity(MultiEventActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Featured (Night Run), then the nearest upcoming; the rest below; the past behind the toggle.
        assertEquals(Arrays.asList("Amsterdam", "Utrecht", "Rotterdam"), texts(picker.findViewById(R.id.recycler_view_top), R.id.text_view_date_and_location, true));
        // The top list is featured 2004 (Amsterdam) first, then the upcoming marathon and 2002.
        // The 2099 event is the only one left for the bottom list, and the past events appear only
        // after the toggle.
        assertEquals(Arrays.asList("Academy Kids Run"), texts(picker.findViewById(R.id.recycler_view_bottom), R.id.text_view_name, false));
        View previous = picker.findViewById(R.id.button_previous_events);
        assertEquals(View.VISIBLE, previous.getVisibility());
        previous.performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.passed_events).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.upcoming_events).getVisibility());
        assertEquals(Arrays.asList("Forest Trail", "Winter Run"), texts(picker.findViewById(R.id.recycler_view_passed), R.id.text_view_name, false));
        // Back from the past list returns to the upcoming view rather than leaving the picker.
        picker.onBackPressed();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.upcoming_events).getVisibility());
        picker.findViewById(R.id.button_find_more_events).performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());

        // Search as typed, capital included.
        SearchView search = find(picker.getWindow().getDecorView(), SearchView.class);
        // Opening search shows the sort bar.
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.multi_event_sort_layout).getVisibility());
        search.setQuery("Harbour", false);
        assertEquals(Arrays.asList("Harbour Run"), texts(picker.findViewById(R.id.recycler_view_search_top), R.id.text_view_name, false));
        assertEquals(View.GONE, picker.findViewById(R.id.search_bottom).getVisibility());
        search.setQuery("nowhere", false);
        // A query that matches nothing shows the empty view.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_view).getVisibility());
        search.setQuery("", false);

        RecyclerView top = picker.findViewById(R.id.recycler_view_search_top);
        RecyclerView bottom = picker.findViewById(R.id.recycler_view_search_bottom);
        picker.findViewById(R.id.multi_event_text_name).performClick();
        // Sort by name is alphabetical: Academy, Dornevik, Harbour.
        assertEquals(Arrays.asList("Academy Kids Run", "Dornevik City Marathon", "Harbour Run"), texts(top, R.id.text_view_name, false));
        picker.findViewById(R.id.multi_event_text_location).performClick();
        // Sort by location orders by city: Rotterdam, Utrecht, Zwolle.
        assertEquals(Arrays.asList("Harbour Run", "Dornevik City Marathon", "Academy Kids Run"), texts(top, R.id.text_view_name, false));
        picker.findViewById(R.id.multi_event_text_date).performClick();
        // Sort by date puts the marathon before +30 days and the 2099 event last. The past list
        // runs from 60 days ago to 20 days ago.
        assertEquals(Arrays.asList("Dornevik City Marathon", "Harbour Run", "Academy Kids Run"), texts(top, R.id.text_view_name, false));
        assertEquals(Arrays.asList("Forest Trail", "Winter Run"), texts(bottom, R.id.text_view_name, false));

        // Near me: the last GPS fix, here in Groningen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The last GPS fix at 53.2, 6.5 is what the near-me sort measures from.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location groningen = new Location(LocationManager.GPS_PROVIDER);
        groningen.setLatitude(53.2);
        groningen.setLongitude(6.5);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, groningen);
        picker.findViewById(R.id.multi_event_text_nearme).performClick();
        // Nearest first from the fix: Zwolle, then Utrecht, then Rotterdam. In the past list
        // Groningen comes before Arnhem.
        assertEquals(Arrays.asList("Academy Kids Run", "Dornevik City Marathon", "Harbour Run"), texts(top, R.id.text_view_name, false));
        assertEquals(Arrays.asList("Winter Run", "Forest Trail"), texts(bottom, R.id.text_view_name, false));
        // The near-me sort also stores the fix in the app settings.
        assertEquals(53.2, app.getLatLngFromSettings().latitude, 1e-9);
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject standInConfig() throws Exception {
        // Reflection reads the server's running instance, then its event handler, then the
        // configuration JsonObject the handler serves.
        Object server = field(StubApiServer.class, null, "running");
        Object handlers = field(server.getClass(), server, "event");
        return (JsonObject) field(handlers.getClass(), handlers, "config");
    }

    /**
     * Reads a declared field, including a private one, by name; a null owner reads a static field.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A copy of the marathon's configuration as another event; no date is the code's year 2099. */
    private static JsonObject subEvent(int id, String name, String city, Long fromNow, double lat, double lng) {
        // Each call makes a fresh deep copy, so sub-events do not share JSON objects with each
        // other or with singleEvent.
        JsonObject event = singleEvent.deepCopy();
        JsonObject c = event.getAsJsonObject("Configuration");
        c.addProperty("Id", id);
        c.addProperty("Name", name);
        c.addProperty("City", city);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted in UTC with a literal Z; for example, 30 * DAY gives the current time plus 30
        // days.
        c.addProperty("EventDateUtc", fromNow == null ? "2099-06-01T00:00:00Z" : iso.format(new Date(new Date().getTime() + fromNow)));
        c.addProperty("Latitude", lat);
        c.addProperty("Longitude", lng);
        return event;
    }

    private static void layout(RecyclerView list) {
        // The list is measured to 1080 px wide and up to 8000 px high, then laid out, so rows get
        // view holders. findViewHolderForAdapterPosition returns null for any row outside that
        // height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    /** The given text of each row, in list order; city only (before the comma) when asked. */
    private static List<String> texts(RecyclerView list, int id, boolean cityOnly) {
        // Lays the list out first so that every adapter position has a holder to read.
        layout(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String text = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
            // With cityOnly set, only the text before the first comma is kept, for example the
            // city from the date-and-location text.
            out.add(cityOnly ? text.split(",")[0] : text);
        }
        return out;
    }

    /**
     * Returns the first row whose date-and-location text contains the given text, and fails the
     * test with an AssertionError when no row does.
     */
    private static View rowShowing(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.text_view_date_and_location)).getText().toString().contains(text)) return row;
        }
        throw new AssertionError("No row showing " + text);
    }

    /**
     * Depth-first search that returns the first view of the given type, checking the view itself
     * before its children; returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
