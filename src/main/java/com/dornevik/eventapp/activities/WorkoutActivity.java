/*
 * Runs a workout screen: four tabbed fragments (stats, splits, map, workout setup) in a ViewPager,
 * plus start, pause, stop and GPS controls bound to the ActivityViewModel returned by
 * getInstance(). The activity forwards its lifecycle (create, pause, resume, destroy) to that view
 * model and subscribes itself to ActivitySubscriptionManager. As an ActivityActivityListener it
 * receives display, reset and map-pin callbacks and hands them on to the fragments it holds in
 * fields. Stopping a workout leads to ActivitySaveActivity when the user is logged in. A
 * successful save reopens MainActivity with a profile page address to open, and this activity then
 * finishes.
 */
package com.dornevik.eventapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvorio.ui.UiBinder;
import com.google.gson.Gson;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.fragments.workout.WorkoutMapFragment;
import com.dornevik.eventapp.fragments.workout.WorkoutSplitsFragment;
import com.dornevik.eventapp.fragments.workout.WorkoutStatsFragment;
import com.dornevik.eventapp.fragments.workout.setuprun.WorkoutSetTargetDialogFragment;
import com.dornevik.eventapp.fragments.workout.setuprun.WorkoutSetupWorkoutFragment;
import com.dornevik.eventapp.onboarding.OnboardingActivity;
import com.dornevik.eventapp.ui.adapters.WorkoutViewPagerAdapter;

import nl.jalnedex.solvorio.commands.CommandBinder;
import nl.jalnedex.solvorio.commands.CommandListener;
import nl.jalnedex.solvorio.converters.IntToInvisibilityConverter;
import nl.jalnedex.solvorio.converters.IntToVisibilityConverter;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.Inschrijving;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.interfaces.ActivityActivityListener;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.DialogHelpers;
import nl.sybelix.common.util.AnimationHelper;

public class WorkoutActivity extends BaseActivity implements ActivityActivityListener, WorkoutSetTargetDialogFragment.TargetDialogListener {

    /**
     * Tag string; no code in this activity reads it.
     */
    private static final String TAG = "WorkoutActivity";
    /**
     * The finish panel, also bound to the stop command; assigned in bindViewModel and shown or
     * animated by the start and pause listeners.
     */
    private LinearLayout mFinishButton;
    /**
     * Obtained through getInstance() in onCreate and again in onResume if it is null, so its state
     * lives outside this activity.
     */
    private ActivityViewModel mViewModel;
    private WorkoutViewPagerAdapter mAdapter;
    /**
     * The fragment fields are created once in setupViewPager and kept, so the listener callbacks
     * below can reach them without asking the adapter.
     */
    private WorkoutStatsFragment mWorkoutStatsFragment;
    private WorkoutSplitsFragment mSplitsFragment;
    private WorkoutMapFragment mMapFragment;
    private WorkoutSetupWorkoutFragment mWorkoutSetupWorkoutFragment;
    /**
     * Request code passed to startActivityForResult for ActivitySaveActivity and matched in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_TIJD_OPSLAAN = 1;
    /**
     * Taken from the launching intent and false when the extra is absent; this activity only sets
     * it.
     */
    public boolean fromTrainingPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscription and view model attach/create happen before the layout is inflated;
        // bindViewModel, which needs both the views and the view model, runs only after
        // setContentView.
        ActivitySubscriptionManager.getInstance().subscribe(this);
        mViewModel = ActivityViewModel.getInstance();
        mViewModel.attach(this);
        mViewModel.create();

        setContentView(R.layout.workout_activity);

        fromTrainingPlan = getIntent().getBooleanExtra("fromTrainingPlan", false);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);

        TabLayout mTabLayout = (TabLayout) findViewById(R.id.tabs);
        // The pager, tabs and icon handling are set up only when the layout has both views, so a
        // layout without them still gets its bindings.
        if (viewPager != null && mTabLayout != null) {
            setupViewPager(viewPager);
            mTabLayout.setupWithViewPager(viewPager);
            setupViewPagerIcons(mTabLayout, viewPager);
        }

        bindViewModel();
        tryShowLoginWarning();

        // handleIntent runs last, after the view model and bindings exist; onNewIntent routes
        // later intents through the same method.
        if (getIntent() != null) {
            handleIntent(getIntent());
        }
    }

    /**
     * Shows the prompt only when the app object exists and reports no login, so it is called both
     * at startup and when stopping a logged-out workout. Confirming pauses the view model before
     * opening onboarding.
     */
    private void tryShowLoginWarning() {
        if (EventApp.getApp() != null && !EventApp.getApp().isLoggedIn()) {
            DialogHelpers.showConfirmMessagebox(this, "Account needed!", "We'll need an account in order to save your workout and monitor your progress.\n\nDo you want to login or create an account now?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pause the vm
                            mViewModel.doPause();

                            // Go to login screen
                            startActivity(new Intent(WorkoutActivity.this, OnboardingActivity.class));
                        }
                    });
        }
    }

    private void setupViewPagerIcons(TabLayout mTabLayout, ViewPager viewPager) {

        // Update tabs
        if (mTabLayout != null) {

            // Tab indexes follow the order fragments are added in setupViewPager: 0 stats, 1
            // splits, 2 map, 3 setup.
            final TabLayout.Tab tab0 = mTabLayout.getTabAt(0);
            final TabLayout.Tab tab1 = mTabLayout.getTabAt(1);
            final TabLayout.Tab tab2 = mTabLayout.getTabAt(2);
            final TabLayout.Tab tab3 = mTabLayout.getTabAt(3);

            if (tab0 != null)
                tab0.setIcon(R.drawable.workout_tab_timer);

            if (tab1 != null)
                tab1.setIcon(R.drawable.workout_tab_list);

            if (tab2 != null)
                tab2.setIcon(R.drawable.workout_tab_location);

            if (tab3 != null)
                tab3.setIcon(R.drawable.workout_tab_more);

            // On every scroll frame all icons are dimmed to alpha 150 and the icon at position is
            // raised to 255. ViewPager reports the leftmost visible page as position, so while
            // swiping from tab 1 to tab 2 tab 1 stays highlighted until the scroll passes it.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    if (tab0 != null && tab0.getIcon() != null)
                        tab0.getIcon().setAlpha(150);

                    if (tab1 != null && tab1.getIcon() != null)
                        tab1.getIcon().setAlpha(150);

                    if (tab2 != null && tab2.getIcon() != null)
                        tab2.getIcon().setAlpha(150);

                    if (tab3 != null && tab3.getIcon() != null)
                        tab3.getIcon().setAlpha(150);


                    mTabLayout.getTabAt(position).getIcon().setAlpha(255);
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // Only an extra under key_inschrijving does anything; other intents leave the run data as
        // it is.
        Bundle extras = intent.getExtras();
        if (extras != null) {

            if (extras.containsKey("key_inschrijving")) {

                // The extra holds the model as a JSON string, which Gson turns back into an
                // Inschrijving.
                Inschrijving model = new Gson().fromJson(extras.getString("key_inschrijving"), Inschrijving.class);

                // Both steps work on the run data held by the application, so the model outlives
                // this activity.
                BaseApplication app = (BaseApplication)getApplication();
                app.getRunData().reset(); // Clear all
                app.getRunData().setInschrijving(model); // Restore
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detach comes before destroy, so this activity stops being the view model's listener
        // before the view model is torn down.
        mViewModel.detach();
        mViewModel.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mViewModel.pause();
    }

    private void bindViewModel() {

        // The four panels read the same State property and differ only in the converter argument,
        // 1 to 4.
        UiBinder.bind(this, R.id.pnlGpsUit, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(1));
        UiBinder.bind(this, R.id.pnlGpsZoeken, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(2));
        UiBinder.bind(this, R.id.btnPauze, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(3));
        UiBinder.bind(this, R.id.pnlStart, "Visibility", mViewModel.mDataViewModel, "State", new IntToVisibilityConverter(4));
        // The run text and the pause image read the same PausedState with argument 1, one through
        // the invisibility converter and one through the visibility converter.
        UiBinder.bind(this, R.id.workout_button_pause_run_text, "Visibility", mViewModel.mDataViewModel, "PausedState", new IntToInvisibilityConverter(1));
        UiBinder.bind(this, R.id.workout_button_pause_pause_image, "Visibility", mViewModel.mDataViewModel, "PausedState", new IntToVisibilityConverter(1));

        CommandBinder.bind(findViewById(R.id.btnStart), mViewModel.getStartCommand());
        // The finish panel is both the stop button and the view stored in mFinishButton further
        // down.
        CommandBinder.bind(findViewById(R.id.finish_panel), mViewModel.getStopCommand());
        CommandBinder.bind(findViewById(R.id.btnPauze), mViewModel.getPauseCommand());
        CommandBinder.bind(findViewById(R.id.pnlGpsZoeken), mViewModel.getSearchGpsCommand());
        CommandBinder.bind(findViewById(R.id.btnEnableGPS), mViewModel.getEnableGpsCommand());

        // Remove listeners
        mViewModel.getStartCommand().removeCommandListener(null);
        mViewModel.getPauseCommand().removeCommandListener(null);
        mViewModel.getStopCommand().removeCommandListener(null);

        // mFinishButton is assigned below this registration; the listener reads it only when the
        // start command is invoked, after onCreate has finished. Starting hides the finish panel
        // and, when delayedStartTime is not zero, shows a toast with that value appended. The
        // method returns true in every case.
        mViewModel.getStartCommand().addCommandListener(new CommandListener() {
            @Override
            public boolean onBeforeInvoke() {
                mFinishButton.setVisibility(View.INVISIBLE);
                if (mViewModel.delayedStartTime != 0) {
                    Toast.makeText(getBaseContext(), getString(R.string.activity_shared_delayed_start_message_toast) + " " + mViewModel.delayedStartTime, Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onAfterInvoke() {

            }
        });

        mFinishButton = (LinearLayout) findViewById(R.id.finish_panel);
        // Shows the finish panel only if time has already run: reopening with, say, 120 of running
        // time shows it, while a fresh workout at 0 hides it until pause.
        mFinishButton.setVisibility(EventApp.getApp().getRunData().getRunningTime() != 0 ? View.VISIBLE : View.INVISIBLE);

        // Animation finish Button
        mViewModel.getPauseCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {
                // Each pause brings the finish panel back through the animation helper, so it can
                // be used after the start listener has hidden it.
                AnimationHelper.animateFinishButton(WorkoutActivity.this, mFinishButton, true);
            }
        });

        //Stop command listener
        mViewModel.getStopCommand().addCommandListener(new CommandListener() {
            @Override
            public void onAfterInvoke() {

                // Only allow to save if we're logged in
                if (EventApp.getApp().isLoggedIn()) {
                    // Started for a result so a successful save can be handled in
                    // onActivityResult.
                    Intent viewIntent = new Intent().setClass(WorkoutActivity.this, ActivitySaveActivity.class);
                    startActivityForResult(viewIntent, REQUEST_CODE_TIJD_OPSLAAN);
                }
                else {
                    // Not logged in: the login prompt is shown again in place of the save screen.
                    tryShowLoginWarning();
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the save screen counts; a cancelled save leaves the
        // workout screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_TIJD_OPSLAAN) {
            Intent intent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity to the front and does not stack a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            EventApp app = EventApp.getApp();
            // The address carries the event id, user guid and device guid from the app so the page
            // can find the user's last activity.
            String url = String.format("https://eventsite.example/inapp/profile/lastactivity?eventid=%s&userguid=%s&uniquedeviceid=%s", app.getEventId(), app.getUserGuid(), app.getDeviceGuid());
            intent.putExtra("openBrowser", url);
            startActivity(intent);
            // Finishing here keeps Back from returning to the completed workout.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        setActionBarConfig(3);

        // Falls back to getInstance() if the field is null, so resume always has a view model to
        // call.
        if (mViewModel == null) {
            mViewModel = ActivityViewModel.getInstance();
        }

        mViewModel.resume(EventApp.getApp());

        if (mViewModel.mDataViewModel.getState() != 4 && mViewModel.mDataViewModel.getState() == 2) {
        }

        // Subscribers are notified only after the view model has resumed with the app object.
        ActivitySubscriptionManager.getInstance().notifyResume();

        // Asks the platform to rebuild the options menu on resume.
        invalidateOptionsMenu();
    }

    private void setupViewPager(ViewPager viewPager) {
        // Each fragment is created only if its field is null, so calling this again reuses the
        // same instances.
        if (mWorkoutStatsFragment == null)
            mWorkoutStatsFragment = new WorkoutStatsFragment();

        if (mSplitsFragment == null)
            mSplitsFragment = new WorkoutSplitsFragment();

        if (mMapFragment == null)
            mMapFragment = new WorkoutMapFragment();

        if (mWorkoutSetupWorkoutFragment == null)
            mWorkoutSetupWorkoutFragment = new WorkoutSetupWorkoutFragment();

        // With four pages, a limit of 4 keeps every fragment alive, so callbacks such as
        // updateDisplay and createMapPin reach fragments that have not been torn down by paging.
        viewPager.setOffscreenPageLimit(4);

        mAdapter = new WorkoutViewPagerAdapter(getSupportFragmentManager());
        // Titles are empty because the tabs show icons set in setupViewPagerIcons; add order
        // decides tab index and the index 3 read in onTargetSet.
        mAdapter.addFragment(mWorkoutStatsFragment, "");
        mAdapter.addFragment(mSplitsFragment, "");
        mAdapter.addFragment(mMapFragment, "");
        mAdapter.addFragment(mWorkoutSetupWorkoutFragment, "");
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Any exception from the preference read or the reload is caught and ignored, so
                // paging goes on.
                try {
                    // onPageScrolled reports position 1 while the splits page is the leftmost
                    // visible one, including while dragging from it toward the map.
                    if (position == 1) {
                        // Reload the splits once when the splits tab is reached and a reload was requested
                        if (getSharedPreferences("asd", 0).getBoolean("reloadsplits", false)) {
                            // The flag is cleared before prepareTraining, so each request triggers
                            // at most one reload even though scroll events repeat.
                            getSharedPreferences("asd", 0).edit().putBoolean("reloadsplits", false).apply();
                            mSplitsFragment.prepareTraining();
                        }
                    }
                } catch (Exception ex) {

                }

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly: Cancel only closes the dialog, and "Stop workout" resets
        // the view model before the normal back handling runs.
        new AlertDialog.Builder(this).setTitle(R.string.activity_dialog_title_quit_workout)
                .setMessage(R.string.activity_dialog_description_quit_workout)
                .setNegativeButton(nl.sybelix.common.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Stop workout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mViewModel.performHardResetWithoutWarning();
                        // The qualified super call is needed inside the anonymous listener to
                        // reach the activity's default back handling and avoid calling this
                        // override again.
                        WorkoutActivity.super.onBackPressed();
                    }
                }).show();
    }

    // ActivityActivityListener methods |--------------------------------------------------------------------------------------------

    @Override
    public void updateGpsSignal(BaseApplication app) {

    }

    @Override
    public void updateDisplay() {
        // Only the map fragment is refreshed; the stats and splits fragments are not touched here.
        mMapFragment.updateDisplay();
    }

    @Override
    public void onStatusMessageChanged() {

    }

    @Override
    public void onSignalReceived(Location l) {

    }

    @Override
    public void locationChanged(Location l) {

    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void updateLiveTab() {

    }

    @Override
    public void pushTestData(Activity owner, String file) {

    }

    @Override
    public void clearAndRemoveAllSessionData() {
        // Session data is cleared in all three data fragments: stats are reset, splits and map are
        // cleared; the setup fragment is left as it is.
        mWorkoutStatsFragment.reset();
        mSplitsFragment.clearAndRemoveAllSessionData();
        mMapFragment.clearAndRemoveAllSessionData();
    }


    @Override
    public void prepareTraining() {
        // Stats only refresh their display, while the map and splits are told to prepare for the
        // training.
        mWorkoutStatsFragment.updateDisplay();
        mMapFragment.prepareTraining();
        mSplitsFragment.prepareTraining();
    }

    @Override
    public void createMapPin(IntervalBucket bucket) {
        // The pin is created only while the map fragment is attached, so pins sent before it is
        // added are skipped.
        if (mMapFragment.isAdded())
            mMapFragment.createMapPin(bucket);
    }

    @Override
    public void onTargetSet() {
        // Find the workout setup fragment and prepare it for the new target
        Fragment f = mAdapter.getItem(3);
        if (f != null && f instanceof WorkoutSetupWorkoutFragment) {
                ((WorkoutSetupWorkoutFragment)f).prepareTraining();
        }
    }

    @Override
    public void onTargetDropped() {
    }
}
