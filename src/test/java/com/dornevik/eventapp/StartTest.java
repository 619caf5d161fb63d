/*
 * Checks the app's first screen against the event configuration. After launching the launcher
 * activity, it waits until the home tiles fragment fills the main container. It then compares the
 * tile grid and the drawer items with what ConfigManager holds, reading the configuration only
 * after that wait.
 */
package com.dornevik.eventapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.GridLayout;

import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.homescreen.HomeTilesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import nl.jalnedex.projectx.events.R;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheHomeTilesAndTheDrawerOfTheConfiguration() throws Exception {
        // Fails early if Robolectric did not build the application class named in the manifest.
        assertTrue(RuntimeEnvironment.getApplication() instanceof EventApp);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        final FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // Polls, running the main looper, for up to 10 s until the container holds the home tiles
        // fragment, which the checks below need in place.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_container) instanceof HomeTilesFragment);

        EventConfigurationModel config = ConfigManager.getInstance().getEventConfigurationModel();
        GridLayout grid = (GridLayout) activity.findViewById(R.id.event_home_grid_layout);
        // One grid child for each configured tile.
        assertEquals(config.Tiles.size(), grid.getChildCount());

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(config.Configuration.FeatureNewsEnabled, menu.findItem(R.id.nav_news).isVisible());
        assertEquals(config.Configuration.FeatureTrainingPlansEnabled, menu.findItem(R.id.nav_training_plan).isVisible());
        // Results visibility follows ConfigManager's showResults rather than a single
        // configuration flag.
        assertEquals(ConfigManager.getInstance().showResults(), menu.findItem(R.id.nav_event_results).isVisible());
        // The debug item stays hidden whatever the configuration says.
        assertFalse(menu.findItem(R.id.nav_debug).isVisible());
    }
}
