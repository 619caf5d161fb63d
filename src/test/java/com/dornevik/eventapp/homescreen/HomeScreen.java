package com.dornevik.eventapp.homescreen;

import static com.dornevik.eventapp.AppTestBase.nextStarted;
import static com.dornevik.eventapp.AppTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.MainActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigHelper;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BrowserFragment;
import com.dornevik.eventapp.homescreen.content.EventUpdatesFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ISODateSerializer;

/**
 * Test helpers for the home screen: start it as the launcher does, find tiles, read what is
 * shown, and hand the app a newer event configuration the way ConfigManager does.
 */
public final class HomeScreen {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateSerializer()).create();

    private HomeScreen() {
    }

    /** The app's configuration once the download that the app starts with has landed in ConfigManager. */
    public static EventConfigurationModel serverConfig() throws Exception {
        File downloaded = new File(EventApp.getApp().getCacheDir(), ConfigHelper.getCacheFileName());
        waitFor(() -> {
            try {
                String json = new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8);
                Date modified = GSON.fromJson(json, EventConfigurationModel.class).Configuration.LastModifiedUtc;
                return modified.equals(ConfigManager.getInstance().getEventConfigurationModel().Configuration.LastModifiedUtc);
            } catch (Exception notYet) {
                return false;
            }
        });
        return ConfigManager.getInstance().getEventConfigurationModel();
    }

    /** Starts MainActivity with the stand-in's configuration and waits until every tile is in the grid. */
    public static MainActivity start() throws Exception {
        int tiles = serverConfig().Tiles.size();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridLayout grid = activity.findViewById(R.id.event_home_grid_layout);
        waitFor(() -> grid.getChildCount() == tiles);
        return activity;
    }

    /**
     * Like waitFor, but lets the main looper's clock run a frame at a time, so that views that
     * wait for their next draw (Picasso's fit()) get it.
     */
    public static void waitDrawn(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
    }

    /** Presses back until the home screen shows again with all its tiles. */
    public static void backHome(FragmentActivity activity) throws Exception {
        int tiles = ConfigManager.getInstance().getEventConfigurationModel().Tiles.size();
        GridLayout[] grid = new GridLayout[1];
        while (!screen(activity).equals("HomeTilesFragment")) activity.onBackPressed();
        waitFor(() -> (grid[0] = activity.findViewById(R.id.event_home_grid_layout)) != null && grid[0].getChildCount() == tiles);
    }

    /** The first tile of the given type. */
    public static View tile(FragmentActivity activity, EventTileType type) {
        GridLayout grid = activity.findViewById(R.id.event_home_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (((EventConfigurationModel.EventTileSummary) tile.getTag()).Type == type) return tile;
        }
        throw new AssertionError("No tile " + type);
    }

    /** Every visible text inside the view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public static Fragment shown(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container);
    }

    /** What the container shows: a browser with its URL, a feed with its title, or the fragment's class. */
    public static String screen(FragmentActivity activity) {
        Fragment fragment = shown(activity);
        if (fragment instanceof BrowserFragment) return "browser " + fragment.getArguments().getString(BrowserFragment.URL);
        if (fragment instanceof EventUpdatesFragment) return "EventUpdatesFragment " + ((EventUpdatesFragment) fragment).getActionBarTitle();
        return fragment.getClass().getSimpleName();
    }

    /** The next activity started, as its class or its action and data. */
    public static String started(FragmentActivity activity) {
        Intent intent = nextStarted(activity);
        if (intent == null) return null;
        if (intent.getComponent() != null) return "start " + intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A copy of the current configuration, marked newer. */
    public static EventConfigurationModel newerConfig() {
        EventConfigurationModel copy = copy(ConfigManager.getInstance().getEventConfigurationModel());
        copy.Configuration.LastModifiedUtc = new Date(copy.Configuration.LastModifiedUtc.getTime() + 60_000L);
        return copy;
    }

    public static EventConfigurationModel copy(EventConfigurationModel model) {
        return GSON.fromJson(GSON.toJson(model), EventConfigurationModel.class);
    }

    /** Hands the model to ConfigManager on a worker thread, as a configuration download does. */
    public static void deliver(EventConfigurationModel model) throws InterruptedException {
        Thread download = new Thread(() -> ConfigManager.getInstance().tryPostConfigModelToBus(model));
        download.start();
        download.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Date hoursFromNow(double hours) {
        return new Date(new Date().getTime() + (long) (hours * 3_600_000L));
    }
}
