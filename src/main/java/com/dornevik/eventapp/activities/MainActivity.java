/*
 * Runs the event app's main screen: a navigation drawer beside one content container whose
 * fragment MenuItemSelected swaps, plus an optional live video fragment in a second container. A
 * drawer tap only records the tapped menu id, and the page changes once the drawer has closed,
 * when onDrawerClosed maps that id back to a Navigation.MenuItems value. Two fields track the
 * selected entry: mCurrentItem holds the page and mCurrentMenuId the drawer id, and
 * highlightNavigationItem and the back-stack listener keep them in step. onCreate and onResume
 * consume intent input (chipcode links, the wizard flag, notification extras, a browser URL) and
 * clear each piece after reading it, so a later resume does not act on it again. Each resume also
 * rebuilds the drawer's item visibility from ConfigManager and its header from the login state.
 */
package com.dornevik.eventapp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.courseview.CourseViewFragment;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.fragments.BrowserFragment;
import com.dornevik.eventapp.homescreen.HomeTilesFragment;
import com.dornevik.eventapp.homescreen.content.EventPhotosFragment;
import com.dornevik.eventapp.homescreen.content.EventUpdatesFragment;
import com.dornevik.eventapp.homescreen.content.EventVideosFragment;
import com.dornevik.eventapp.interfaces.MenuListener;
import com.dornevik.eventapp.leaderboard.LeaderboardFragment;
import com.dornevik.eventapp.livetracking.fragments.LiveTrackingOverviewFragment;
import com.dornevik.eventapp.livetracking.helpers.LiveTrackingSearchHelper;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livevideo.LiveVideoApiChecker;
import com.dornevik.eventapp.livevideo.VideoStreamingFragment;
import com.dornevik.eventapp.notifications.EventNotificationHandler;
import com.dornevik.eventapp.notifications.NotificationEvent;
import com.dornevik.eventapp.results.ResultsFragment;
import com.dornevik.eventapp.selfies.SelfieActivity;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;
import com.sybelix.trainingplans.activities.TrainingPlanActivity;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import nl.jalnedex.core.api.service.AccountServiceApi;
import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.models.AccountStatusModel;
import nl.sybelix.common.interfaces.ActionBarFragmentListener;
import nl.sybelix.common.interfaces.FragmentListener;
import nl.sybelix.common.interfaces.LoginListener;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PicassoCircleTransform;
import nl.sybelix.common.util.StringUtil;

import retrofit2.Call;

import timber.log.Timber;

public class MainActivity extends BaseActivity  implements LoginListener, FragmentListener, MenuListener, ActionBarFragmentListener,
        VideoStreamingFragment.VideoStreamingFragmentListener, LiveVideoApiChecker.LiveVideoApiCheckerInterface {

    /**
     * Intent extra holding a URL. onResume opens it in a BrowserFragment and then removes the
     * extra.
     */
    public static final String EXTRA_OPEN_BROWSER = "openBrowser";

    /**
     * Maps menu values to drawer item ids for highlightNavigationItemForEnum. It has twelve
     * entries. Values such as EventPhotos, EventVideos, EventAbout and Debug have none, so
     * highlighting them ends in that method's catch block.
     */
    private static HashMap<Navigation.MenuItems, Integer> mNavigationMap = new HashMap<>();

    static {
        mNavigationMap.put(Navigation.MenuItems.EventInformation, R.id.nav_home);
        mNavigationMap.put(Navigation.MenuItems.EventCourseMap, R.id.nav_course_map);
        mNavigationMap.put(Navigation.MenuItems.EventLatestUpdates, R.id.nav_news);
        mNavigationMap.put(Navigation.MenuItems.LiveTracking, R.id.nav_live_tracking);
        mNavigationMap.put(Navigation.MenuItems.Facebook, R.id.nav_facebook);
        mNavigationMap.put(Navigation.MenuItems.Twitter, R.id.nav_twitter);
        mNavigationMap.put(Navigation.MenuItems.Workout, R.id.nav_workout);
        mNavigationMap.put(Navigation.MenuItems.TrainingPlans, R.id.nav_training_plan);
        mNavigationMap.put(Navigation.MenuItems.Leaderboards, R.id.nav_leaderboards);
        mNavigationMap.put(Navigation.MenuItems.EventResults, R.id.nav_event_results);
        mNavigationMap.put(Navigation.MenuItems.Settings, R.id.nav_settings);
        mNavigationMap.put(Navigation.MenuItems.TakeSelfie, R.id.nav_event_cam);
    }

	/**
	 * Bundle key under which onSaveInstanceState stores mCurrentItem by its enum name, for
	 * onRestoreInstanceState to parse back.
	 */
	private static final String EXTRA_CURRENT_MENU_ITEM = "currentMenuItem";
	public static final int REQUEST_CODE_TRAINING_PLAN = 121;

	private DrawerLayout mDrawerLayout;
	private NavigationView mNavigationView;
	private View mMenuHeaderView;
	/**
	 * Drawer item id that was last tapped or highlighted. onDrawerClosed reads it to decide which
	 * page to open.
	 */
	private int mCurrentMenuId;
	/**
	 * Page currently shown. MenuItemSelected returns early when asked for this same page, and the
	 * value survives recreation through the saved-state bundle.
	 */
	private Navigation.MenuItems mCurrentItem;
	/**
	 * True while the action bar home button acts as back, set by setActionBarConfig type 0 or
	 * setActionbarBackButtonEnabled. When false, the button opens the drawer.
	 */
	private boolean actionbarBackButtonEnabled;
    /**
     * Home fragment that MenuItemSelected reuses. It is null after a recreation, because onCreate
     * only creates it on a fresh start, and in that case MenuItemSelected builds a new one.
     */
    private HomeTilesFragment mEventHomeFragment;
	/**
	 * Set only by setupLiveVideoFragment. onBackPressed gives it the first chance to consume back,
	 * and haveVideo forwards position responses to it.
	 */
	private VideoStreamingFragment videoStreamingFragment;

	/**
	 * Request code used for both the Workout and RecordEventActivity launches of WorkoutActivity.
	 */
	private static final int REQUEST_MEET_TIJD = 123;

	public static final String RETURN_AFTER_LOGIN_TO_KEY = "loginkey";

	/**
	 * Sets up the views and defaults the highlight to home. It then either hands off to the event
	 * picker or installs the first content fragment and registers listeners. The first fragment is
	 * added only when savedInstanceState is null, because the fragment manager restores the
	 * previous fragment on recreation, and adding one again would stack a duplicate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationView = (NavigationView) findViewById(R.id.nav_view);

		// These are defaults only. onRestoreInstanceState runs after onCreate and may overwrite
		// mCurrentItem, and onResume highlights from whatever value it then holds.
		mCurrentItem = Navigation.MenuItems.EventInformation;
		highlightNavigationItem(R.id.nav_home);

        // A multi-event app with no event selected (id 0) cannot show event content, so it opens
        // MultiEventActivity and finishes. None of the listeners below are registered in that
        // case.
        if (ConfigManager.getInstance().getParentModel().Configuration.IsMultiEventApp
                && MultiEventSettingsHelper.getCurrentEventId(this) == 0) {
            startActivity(new Intent(this, MultiEventActivity.class));
            finish();
        } else {
            if (savedInstanceState == null) {


				// This call clears the link data and the wizard flag, so the identical check in
				// onResume, which runs next, returns false for the same intent and does not open
				// live tracking a second time.
				if (shouldContinueToLiveTracking())
				{
					// An externalId extra selects one participant to follow. Without it, the
					// general live tracking overview is shown instead.
					String externalID = getIntent().getStringExtra("externalId");

					if (StringUtil.isNotNullOrEmpty(externalID))
					{
						followParticipantFromExternalId(externalID);
						// The back-stack and drawer listeners and the live video setup below are
						// still registered for this instance.
					}
					else
					{
						addFragment(R.id.main_activity_container, new LiveTrackingOverviewFragment());
					}
				}
				else
				{
					mEventHomeFragment = new HomeTilesFragment();
					addFragment(R.id.main_activity_container, mEventHomeFragment);
				}
            }

			/** Listener for backstack change of fragments.
			 */
			getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					// Only the home case is handled. When a pop returns to HomeTilesFragment, the
					// home entry is checked and mCurrentItem is reset, so a later choice of
					// another page is not mistaken for the same page. Returning to any other
					// fragment leaves the highlight unchanged.
					Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);

					/**
					 * If the current fragment is Home, highlight the Home NavigationItem
					 */
					if (fragment instanceof HomeTilesFragment) {
						highlightNavigationItem(R.id.nav_home);
						mCurrentItem = Navigation.MenuItems.EventInformation;
					}

				}

			});

			/**
			 * Track drawer item clicks
			 */
			mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {

				}

				@Override
				public void onDrawerOpened(View drawerView) {

				}

				@Override
				public void onDrawerClosed(View drawerView) {

					// Sent on every close, including a close with no new tap, because
					// mCurrentMenuId keeps its last value.
					AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_nav_drawer_item_clicked));

					// Redirect click to MenuItemSelected event
					if (mCurrentMenuId == R.id.nav_home) {
						// mCurrentMenuId is not reset after dispatch. A later close without a tap
						// dispatches the same id again, and MenuItemSelected ignores it only when
						// it equals mCurrentItem. For example, after a tap on nav_news the next
						// plain close calls MenuItemSelected(EventLatestUpdates), which returns at
						// the same-page check.
						MenuItemSelected(Navigation.MenuItems.EventInformation);
					} else if (mCurrentMenuId == R.id.nav_live_tracking) {
						MenuItemSelected(Navigation.MenuItems.LiveTracking);
					} else if (mCurrentMenuId == R.id.nav_course_map) {
						MenuItemSelected(Navigation.MenuItems.EventCourseMap);
					} else if (mCurrentMenuId == R.id.nav_news) {
						MenuItemSelected(Navigation.MenuItems.EventLatestUpdates);
					} else if (mCurrentMenuId == R.id.nav_facebook) {
						MenuItemSelected(Navigation.MenuItems.Facebook);
					} else if (mCurrentMenuId == R.id.nav_twitter) {
						MenuItemSelected(Navigation.MenuItems.Twitter);
					} else if (mCurrentMenuId == R.id.nav_workout) {
						MenuItemSelected(Navigation.MenuItems.Workout);
					} else if (mCurrentMenuId == R.id.nav_training_plan) {
						MenuItemSelected(Navigation.MenuItems.TrainingPlans);
					} else if (mCurrentMenuId == R.id.nav_leaderboards) {
						MenuItemSelected(Navigation.MenuItems.Leaderboards);
					} else if (mCurrentMenuId == R.id.nav_event_results) {
						MenuItemSelected(Navigation.MenuItems.EventResults);
					} else if (mCurrentMenuId == R.id.nav_settings) {
						MenuItemSelected(Navigation.MenuItems.Settings);
					} else if (mCurrentMenuId == R.id.nav_photos) {
						MenuItemSelected(Navigation.MenuItems.EventPhotos);
					} else if (mCurrentMenuId == R.id.nav_videos) {
						MenuItemSelected(Navigation.MenuItems.EventVideos);
					} else if (mCurrentMenuId == R.id.nav_event_cam) {
						MenuItemSelected(Navigation.MenuItems.TakeSelfie);
					} else if (mCurrentMenuId == R.id.nav_debug) {
						MenuItemSelected(Navigation.MenuItems.Debug);
					}
				}

				@Override
				public void onDrawerStateChanged(int newState) {

				}
			});

			// Runs on every creation that is not redirected, including recreation.
			// setupLiveVideoFragment first looks for an existing fragment by tag before it creates
			// one.
			setupLiveVideoFragment();
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The fallback is home. A missing key, or a name that valueOf rejects, leaves
		// EventInformation in place, and the exception is only printed.
		mCurrentItem = Navigation.MenuItems.EventInformation;
		String saved = savedInstanceState.getString(EXTRA_CURRENT_MENU_ITEM);
		if (saved != null) {
			try {
				mCurrentItem = Navigation.MenuItems.valueOf(saved);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Installs the live video fragment only when the API level is above 15, the live video feature
	 * flag is on, and ConfigManager reports live tracking as currently available. Otherwise
	 * videoStreamingFragment keeps its current value, which is null on a fresh instance. A
	 * fragment already registered under the tag "VideoStreamingFragment" is reused instead of
	 * adding another.
	 */
	private void setupLiveVideoFragment()
	{
		if (Build.VERSION.SDK_INT > 15 && ConfigManager.getInstance().getEventConfigurationModel().Configuration.FeatureLiveVideoEnabled)
		{
			boolean hasVideoPlayer = ConfigManager.getInstance().isLiveTrackingCurrentlyAvailable();
			if (hasVideoPlayer)
			{
				Fragment fragment = getSupportFragmentManager().findFragmentByTag("VideoStreamingFragment");
				if (fragment != null)
				{
					videoStreamingFragment = ((VideoStreamingFragment) fragment);
				}
				else
				{
					videoStreamingFragment = new VideoStreamingFragment();
					addFragment(R.id.live_video_fragment_container, videoStreamingFragment);
				}
			}
		}
	}

	/**
	 * Check if MainActivity was launched by clicking on a Notification. If so, handle the notification
	 */
	private void tryDisplayPossibleNotification() {

		// Reads all six notification extras, overwrites them with 0 or null, and stores the intent
		// back. A second onResume for the same intent, for example after returning from another
		// activity, then reads event id 0 and shows nothing.
		Intent intent = getIntent();

		// Retrieve the values and empty them
		int received_notification_eventId = intent.getIntExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EVENTID, 0);
		String received_notification_message = intent.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_MESSAGE);
		String received_notification_type = intent.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_TYPE);
		String received_notification_externalid = intent.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EXTERNALID);
		String received_notification_img = intent.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_IMG);
		String received_notification_url = intent.getStringExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_LINK);

		intent.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EVENTID, 0);
		intent.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_MESSAGE, (String) null);
		intent.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_TYPE, (String) null);
		intent.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_EXTERNALID, (String) null);
		intent.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_IMG, (String) null);
		intent.putExtra(EventNotificationHandler.RECEIVED_NOTIFICATION_LINK, (String) null);

		setIntent(intent);

		// Event id 0 marks "no notification". It is the getIntExtra default and also the value
		// written back above, so a notification whose event id is 0 is not handled.
		if (received_notification_eventId != 0) {

			// Clicked on notification
			AnalyticsWrapper.sendNotificationEvent("notification_clicked");

			NotificationEvent notificationEvent = new NotificationEvent(
					received_notification_eventId,
					received_notification_message,
					received_notification_type,
					received_notification_externalid,
					received_notification_url,
					received_notification_img);

			// The event is flagged to be shown as a dialog before handleNotificationFromIntent
			// receives it.
			notificationEvent.showDialog = true;

			handleNotificationFromIntent(notificationEvent);

		}
	}

	/**
	 * Updates mCurrentItem first, even for values with no drawer entry, so the same-page check and
	 * the saved state follow the page actually chosen.
	 */
	@Override
	public void highlightNavigationItemForEnum(Navigation.MenuItems item)
	{
		mCurrentItem = item;

		try
		{
			// For an unmapped item, get returns null and unboxing it into int throws
			// NullPointerException. The catch logs it and keeps the previously checked drawer item
			// and mCurrentMenuId.
			int id = mNavigationMap.get(item);

			highlightNavigationItem(id);
		}
		catch (Exception e)
		{
			Timber.e(e, "Item has no navigation view attached");
		}
	}

	private void highlightNavigationItem(int id)
	{
		// Stored before the lookup, so onDrawerClosed follows this id even when the menu has no
		// item with it.
		mCurrentMenuId = id;

		MenuItem item = mNavigationView.getMenu().findItem(id);

		if (item != null)
		{
			item.setChecked(true);
		}
	}



	/**
	 * Check if the user should be redirected to LiveTracking from an intent.
	 */
	private boolean shouldContinueToLiveTracking() {
		// Has side effects: every call starts a participant search for each chipcode. It is called
		// from both onCreate and onResume, so the link and the wizard flag are cleared once read.
		boolean shouldContinue = true;
		Uri data = getIntent().getData();
		List<String> codes = null;

		if (data != null) {
			codes = data.getQueryParameters("chipcode");
		}

		// Any data URI produces a list: getQueryParameters returns an empty list when chipcode is
		// absent. Such a link therefore returns true without running a search. Only an intent with
		// no data falls back to the wizardcompleted extra, which defaults to false.
		if (codes == null) {
			shouldContinue = getIntent().getBooleanExtra("wizardcompleted", false);
		} else {
			for (String code : codes) {

				LiveTrackingSearchHelper.findParticipants(code, true);
			}
		}
		getIntent().setData(null);
		getIntent().removeExtra("wizardcompleted");

		return shouldContinue;
	}

	/**
	 * Replaces the current intent with the new intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}


	/**
	 * Runs in this order: register the video listener, handle a pending training plan launch,
	 * restore the highlight, handle a notification, open a browser URL, redirect to live tracking,
	 * then rebuild the drawer. Each intent-driven step clears what it read.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume so LiveVideoApiChecker delivers haveVideo callbacks to the
		// instance now in front.
		LiveVideoApiChecker.getInstance().setListener(this);

		// Check if we should launch training plan after log in
		if (EventApp.getApp().shouldContinueToTrainingPlans()) {
			// The flag is cleared before the login check, so a pending request is dropped rather
			// than kept when the user is not logged in.
			EventApp.getApp().setContinueToTrainingPlans(false);

			if (EventApp.getApp().isLoggedIn()) {
				Intent trainingIntent = new Intent(this, TrainingPlanActivity.class);
				trainingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(trainingIntent);
			}
		}

		Timber.d("onResume");
		Timber.d("highlight item: " + mCurrentItem);

		// Make sure the correct item is selected on resume 
		highlightNavigationItemForEnum(mCurrentItem);

		// Check if the app is asked to show a Notification
		tryDisplayPossibleNotification();

		// Check if intent extra asks to open extra browser
		Intent intent = getIntent();
		if (intent != null) {
			// Cleared once read, like the notification extras above.
			String url = intent.getStringExtra(EXTRA_OPEN_BROWSER);
			// Removed before it is used, so a later resume does not open the same page again.
			intent.removeExtra(EXTRA_OPEN_BROWSER);
			if (url != null) {

				replaceFragment(
						R.id.main_activity_container,
						BrowserFragment.newInstance("", url, true),
						true);
			}
		}

		// Check if the user should continue to LiveTracking
		if (shouldContinueToLiveTracking()) {
			// After a fresh onCreate this branch is not reached, because onCreate already consumed
			// the intent. It handles links delivered later through onNewIntent.
			String externalID = getIntent().getStringExtra("externalId");

			if (StringUtil.isNotNullOrEmpty(externalID))
			{
				followParticipantFromExternalId(externalID);
			}
			else
			{
				addFragment(R.id.main_activity_container,
						new LiveTrackingOverviewFragment());
			}
		}

		// Repeated on every resume so item visibility and the header reflect any config or login
		// changes since the last resume.
		setupDrawerContent();
		setupDrawerHeader();

	}
    private void setupDrawerContent() {
        if (mNavigationView != null) {
			if (mMenuHeaderView != null) {
				// The previous header is removed before a new one is inflated. Otherwise each
				// resume would add one more header view to the drawer.
				mNavigationView.removeHeaderView(mMenuHeaderView);
			}

			mMenuHeaderView = mNavigationView.inflateHeaderView(R.layout.main_drawer_header);

			// A tap only checks the item, stores its id and closes the drawer. The page switch
			// happens in onDrawerClosed.
			mNavigationView.setNavigationItemSelectedListener(
					new NavigationView.OnNavigationItemSelectedListener() {
						@Override
						public boolean onNavigationItemSelected(MenuItem menuItem) {
							menuItem.setChecked(true);
							mCurrentMenuId = menuItem.getItemId();
							mDrawerLayout.closeDrawers();
							return true;

						}
					});

			EventConfigurationModel.AppConfigModel configModel = ConfigManager.getInstance().getEventConfigurationModel().Configuration;

			Menu menu = mNavigationView.getMenu();

			//Handle possible inflation issue where menu is not yet inflated and items can be empty
			if (menu == null) {
				mNavigationView.inflateMenu(R.menu.drawer_menu);
				menu = mNavigationView.getMenu();
			}

			// With no visible items the visibility pass is skipped, because the findItem calls
			// below need the inflated items. The header and listener set above stay in place.
			if (((NavigationMenu) menu).getVisibleItems().size() == 0) {
				return;
			}

			// Each feature entry follows the event configuration. Results and leaderboards ask
			// ConfigManager, debug is always hidden, and the course map is hidden when
			// isChineseApp() is true. Home and settings are never changed here.
			menu.findItem(R.id.nav_news).setVisible(configModel.FeatureNewsEnabled);
			menu.findItem(R.id.nav_live_tracking).setVisible(configModel.isFeatureLiveTrackingEnabled());
			menu.findItem(R.id.nav_facebook).setVisible(configModel.FeatureFacebookEnabled);
			menu.findItem(R.id.nav_twitter).setVisible(configModel.FeatureTwitterEnabled);
			menu.findItem(R.id.nav_event_results).setVisible(ConfigManager.getInstance().showResults());
			menu.findItem(R.id.nav_leaderboards).setVisible(ConfigManager.getInstance().showLeaderboards());
			menu.findItem(R.id.nav_workout).setVisible(configModel.FeatureActivityTrackingEnabled);
			menu.findItem(R.id.nav_training_plan).setVisible(configModel.FeatureTrainingPlansEnabled);
			menu.findItem(R.id.nav_photos).setVisible(configModel.FeaturePhotosEnabled);
			menu.findItem(R.id.nav_videos).setVisible(configModel.FeatureVideosEnabled);
			menu.findItem(R.id.nav_event_cam).setVisible(configModel.FeatureSelfieEnabled);
			menu.findItem(R.id.nav_debug).setVisible(false);

			menu.findItem(R.id.nav_course_map).setVisible(!EventApp.getApp().isChineseApp());
		}
	}
	@Override
	public void onLoginSuccess(boolean showWelcomeFragment) {
		setupDrawerHeader();
		getAccountStatus();
	}

	/**
	 * Pending account status request, kept so onStop can cancel it.
	 */
	private Call getAccountStatusCall;

	@Override
	protected void onStop() {
		super.onStop();

		if (getAccountStatusCall != null) {
			getAccountStatusCall.cancel();
		}
	}

	@Override
	public void onLoginFailed(int reason) {
		setupDrawerHeader();
	}

	@Override
	public void onSetupFinished()
	{
		setupDrawerHeader();
	}

	/**
	 * Does nothing until setupDrawerContent has inflated mMenuHeaderView, so a login callback
	 * before the first resume leaves the header untouched. Multi-event apps show the event menu
	 * photo and a button to switch events. Single-event apps show the user's photo and name, or a
	 * placeholder and a "not logged in" text.
	 */
	private void setupDrawerHeader() {

		Timber.d("setupDrawerHeader()");

		EventConfigurationModel config = ConfigManager.getInstance().getEventConfigurationModel();

		if (mMenuHeaderView != null) {

			LinearLayout mHeaderContainerMultiEvent = (LinearLayout) mMenuHeaderView.findViewById(R.id.main_navigation_list_header_multi);
			LinearLayout mHeaderContainerSingleEvent = (LinearLayout) mMenuHeaderView.findViewById(R.id.main_navigation_list_header_single);

			ImageView navDrawerImgPhoto = (ImageView) mMenuHeaderView.findViewById(R.id.navDrawerImgPhoto);
			TextView navDrawerTxtName = (TextView) mMenuHeaderView.findViewById(R.id.navDrawerTxtName);

			// Multi event apps
			if (ConfigManager.getInstance().getParentModel().Configuration.IsMultiEventApp) {
				mHeaderContainerSingleEvent.setVisibility(View.GONE);
				mHeaderContainerMultiEvent.setVisibility(View.VISIBLE);

				ImageView multiEventImageView = (ImageView) mHeaderContainerMultiEvent.findViewById(R.id.navDrawerImgPhotoMultiEvent);
				PicassoWrapper.with(this)
						.load(config.Configuration.MenuPhotoUrl)
						.fit()
						.centerInside()
						.into(multiEventImageView);


				// Initialize buttonlisteners
				mHeaderContainerMultiEvent.findViewById(R.id.main_navigation_list_header_multi_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mDrawerLayout.closeDrawers();
						// Only opens the picker. This activity stays on the stack underneath it.
						startActivity(new Intent(MainActivity.this, MultiEventActivity.class));
					}
				});

				//Single event apps
			} else {
				mHeaderContainerSingleEvent.setVisibility(View.VISIBLE);
				mHeaderContainerMultiEvent.setVisibility(View.GONE);

				// The photo view is hidden when logged out, although the placeholder is still
				// loaded into it below.
				navDrawerImgPhoto.setVisibility(EventApp.getApp().isLoggedIn() ? View.VISIBLE : View.GONE);

				navDrawerTxtName.setText(EventApp.getApp().isLoggedIn() ? EventApp.getApp().getUserName() : getString(R.string.onboarding_not_logged_in));

				if (EventApp.getApp().isLoggedIn()) {
					String pasfotoUrl = EventApp.getApp().getSettings().getPasFotoUrl();
					// Without a stored photo URL, the placeholder is drawn in a grey circle. A
					// stored URL is parsed and circle-cropped instead.
					if (pasfotoUrl == null) {
						PicassoWrapper.with(this)
								.load(R.drawable.profile_placeholder)
								.transform(new PicassoCircleTransform(getResources().getColor(nl.sybelix.common.R.color.sportHiveGreyLight)))
								.centerCrop()
								.fit()
								.into(navDrawerImgPhoto);
					} else {
						PicassoWrapper.with(this)
								.load(Uri.parse(pasfotoUrl))
								.transform(new PicassoCircleTransform(true))
								.centerCrop()
								.fit()
								.into(navDrawerImgPhoto);
					}
				} else {
					Picasso.with(this)
							.load(R.drawable.profile_placeholder)
							.transform(new PicassoCircleTransform(getResources().getColor(nl.sybelix.common.R.color.sportHiveGreyLight)))
							.centerCrop()
							.fit()
							.into(navDrawerImgPhoto);
				}
			}
		}
	}


	/**
	 * The request is made only when logged in. onFailure does nothing, so the settings keep their
	 * previous values.
	 */
	private void getAccountStatus() {

		if (EventApp.getApp().isLoggedIn()) {
			getAccountStatusCall = AccountServiceApi.GetAccountStatus(new ApiCallback<AccountStatusModel>() {
				@Override
				public void onSuccess(AccountStatusModel accountStatusModel) {
					refreshAccountStatus(accountStatusModel);
				}

				@Override
				public void onFailure(Throwable error) {

				}
			});
		}

	}

	/**
	 * Copies the account's profile fields into the app settings one by one. The header is redrawn
	 * last, after setPasFotoUrl, so it picks up the new photo URL.
	 */
	private void refreshAccountStatus(AccountStatusModel model) {
		Log.i("MainActivity1", "Plus status: " + model.HasPlus);
		EventApp.getApp().getSettings().setHasPlusAccountSetting(model.HasPlus);

		EventApp.getApp().getSettings().setGewichtInKg(model.GewichtInKg);
		EventApp.getApp().getSettings().setLichaamsvetPercentage(model.LichaamsvetPercentage);
		EventApp.getApp().getSettings().setIsMan(model.IsMan);
		EventApp.getApp().getSettings().setLeeftijd(model.Leeftijd);
		EventApp.getApp().getSettings().setLengteInCm(model.LengteInCm);
		EventApp.getApp().getSettings().setDefaultTheme(model.DefaultTheme);
		EventApp.getApp().getSettings().setHartslagzone1Lower(model.Hartslagzone1Lower);
		EventApp.getApp().getSettings().setHartslagzone2Lower(model.Hartslagzone2Lower);
		EventApp.getApp().getSettings().setHartslagzone3Lower(model.Hartslagzone3Lower);
		EventApp.getApp().getSettings().setHartslagzone4Lower(model.Hartslagzone4Lower);
		EventApp.getApp().getSettings().setHartslagzone5Lower(model.Hartslagzone5Lower);
		EventApp.getApp().getSettings().setMaxHartslag(model.MaxHartslag);
		EventApp.getApp().getSettings().setPasFotoUrl(model.PasfotoUrl);

		setupDrawerHeader();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back is handled in priority order. The video fragment goes first, then home, which closes
	 * the activity. ResultsFragment, EventUpdatesFragment and LiveTrackingOverviewFragment use
	 * their own onBackPressed, any other BaseFragment uses backPressHandled, and the default
	 * applies only when nothing consumed the press. The specific types are tested before
	 * BaseFragment, so a subclass among them uses its own method.
	 */
	@Override
	public void onBackPressed() {

		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.main_activity_container);


		if (videoStreamingFragment != null && videoStreamingFragment.onBackPressed()) {
			return;
		}
		/**
		 * If at welcome/home/fragment: finish activity
		 */
		if (frag != null && frag instanceof HomeTilesFragment) {

			// Home finishes the activity directly instead of popping the back stack.
			finish();
		}
		/**
		 *  Handle Back-presses within ResultsFragment
		 */
        else if (frag != null && frag instanceof ResultsFragment) {

            if (!((ResultsFragment) frag).onBackPressed()) {
                super.onBackPressed();
            }
        }
        /**
         * Handle back-pressed for the EventUpdatesFragment
         */
        else if (frag != null && frag instanceof EventUpdatesFragment) {

            if (!((EventUpdatesFragment) frag).onBackPressed()) {
                super.onBackPressed();
            }
        }
		/**
		 * Handle back-pressed for the LiveTrackingOverviewFragment
		 */
		else if (frag instanceof LiveTrackingOverviewFragment) {

			if (!((LiveTrackingOverviewFragment) frag).onBackPressed()) {
				super.onBackPressed();
			}
		}

		else if (frag instanceof BaseFragment) {

			if (!((BaseFragment) frag).backPressHandled()) {
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// In drawer mode the home button opens the drawer. In back mode it first notifies
		// mKeyListener, which MenuItemSelected assigns when it opens a browser page, then runs
		// onBackPressed and falls through to super.
		if (id == android.R.id.home) {
			if (!actionbarBackButtonEnabled) {
				mDrawerLayout.openDrawer(GravityCompat.START);
				return true;
			} else {

				if (mKeyListener != null) {
					mKeyListener.onMenuBackDown();
				}

				onBackPressed();
			}

		} else if (id == com.desmond.squarecamera.R.id.action_settings) {
			// This settings action opens SettingsActivity, the same target as the Settings drawer
			// entry.
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setActionBarConfig(int actionBarType) {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Type 0 shows a back arrow (an indicator of 0 restores the theme default) and locks
			// the drawer closed. Type 1 only hides the bar, leaving the drawer lock and back flag
			// as they were. Type 2 shows the menu icon and unlocks the drawer. Other values change
			// nothing.
			switch (actionBarType) {
				case 0:
					actionBar.show();
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setHomeAsUpIndicator(0);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					actionbarBackButtonEnabled = true;
					break;
				case 1:
					actionBar.hide();
					break;
				case 2:
					actionBar.show();
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setHomeButtonEnabled(true);
					actionBar.setDisplayShowTitleEnabled(true);
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
					actionbarBackButtonEnabled = false;
					break;
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved by enum name so onRestoreInstanceState can parse it back with valueOf.
		outState.putString(EXTRA_CURRENT_MENU_ITEM, mCurrentItem.toString());
	}



	/**
	 * Gets called when clicked on a menu entry
	 */
	@Override
	public void MenuItemSelected(Navigation.MenuItems selectedMenuItem) {

		if (selectedMenuItem != null) {

			AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_nav_drawer_prefix) + selectedMenuItem.toString());

			if (mCurrentItem == selectedMenuItem) {
				Timber.d("Same page selected, ignoring");
				return;
			}

			switch (selectedMenuItem) {
				case EventInformation:
					if (mEventHomeFragment == null) {
						mEventHomeFragment = new HomeTilesFragment();
					}

					// The stored home instance is reused and replaced into the container only when
					// it is not already attached.
					if (!mEventHomeFragment.isAdded()) {
						replaceFragment(R.id.main_activity_container, mEventHomeFragment);
					}
					break;

				case EventAbout:
					BrowserFragment browserFragment = BrowserFragment.newInstance(getString(nl.sybelix.common.R.string.event_home), "https://tracker.raceresults.example/event/" + ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id + "/show/index?mode=embed", false);
					// The browser page becomes mKeyListener, so an action-bar back press is
					// reported to it before onBackPressed runs.
					mKeyListener = browserFragment;

					replaceFragment(R.id.main_activity_container,
							browserFragment);
					break;

				case EventCourseMap:
					replaceFragment(R.id.main_activity_container,
							new CourseViewFragment());
					break;
				case EventLatestUpdates:
				{
					EventUpdatesFragment eventUpdatesFragment = new EventUpdatesFragment();
					// Latest updates, Twitter and Facebook all use EventUpdatesFragment and differ
					// only in the source number passed here: 3, 2 and 1.
					eventUpdatesFragment.setNewsSource(3);
					replaceFragment(R.id.main_activity_container,
							eventUpdatesFragment);
					break;
				}

				case LiveTracking: {
					replaceFragment(R.id.main_activity_container,
							new LiveTrackingOverviewFragment());
					break;



				}

				case TrainingPlans:
					Intent trainingIntent = new Intent(this, TrainingPlanActivity.class);
					trainingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(trainingIntent);
					return;

				case Workout:
					Intent intent = new Intent(this, WorkoutActivity.class);
					startActivityForResult(intent, REQUEST_MEET_TIJD);
					return;

				case Twitter:
				{
					EventUpdatesFragment twitterUpdatesFragment = new EventUpdatesFragment();
					twitterUpdatesFragment.setNewsSource(2);
					replaceFragment(R.id.main_activity_container,
							twitterUpdatesFragment);
					break;
				}


				case Facebook:
					EventUpdatesFragment fbUpdatesFragment = new EventUpdatesFragment();
					fbUpdatesFragment.setNewsSource(1);
					replaceFragment(R.id.main_activity_container,
							fbUpdatesFragment);
					break;

				case EventPhotos:
					EventPhotosFragment eventPhotosFragment = new EventPhotosFragment();
					replaceFragment(R.id.main_activity_container, eventPhotosFragment);
					break;
				case EventVideos:
					EventVideosFragment eventVideosFragment = new EventVideosFragment();
					replaceFragment(R.id.main_activity_container, eventVideosFragment);
					break;

				case RecordEventActivity:
					Intent recordIntent = new Intent(this, WorkoutActivity.class);
					startActivityForResult(recordIntent, REQUEST_MEET_TIJD);
					return;



				case EventResults:
					// Results choose their target in order. Native results come first if
					// ConfigManager allows them. Next is the configured ResultsUrl: a URL
					// containing "external" or ending in "pdf", for example one ending in
					// results.pdf, goes to an outside viewer via ACTION_VIEW and returns without
					// highlighting, and any other URL loads in BrowserFragment. Without a URL,
					// ResultsFragment is used only when FeatureEventResultsEnabled is set;
					// otherwise nothing is shown, yet the entry is still highlighted.
					if (ConfigManager.getInstance().showNativeAppResults()) {
						Fragment fragment = new ResultsFragment();
						replaceFragment(R.id.main_activity_container, fragment);

					} else {
						if (StringUtil.isNotNullOrEmpty(ConfigManager.getInstance().getEventConfigurationModel().Configuration.ResultsUrl)) {
							String url = ConfigManager.getInstance().getEventConfigurationModel().Configuration.ResultsUrl;
							if (url.contains("external") || url.endsWith("pdf")) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(browserIntent);
								return;
							} else {
								replaceFragment(R.id.main_activity_container,
										BrowserFragment.newInstance(getString(nl.sybelix.common.R.string.results), ConfigManager.getInstance().getEventConfigurationModel().Configuration.ResultsUrl, true));
							}
						} else if (ConfigManager.getInstance().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled) {
							Fragment fragment = new ResultsFragment();
							replaceFragment(R.id.main_activity_container, fragment);

						}

					}
					break;

				case PersonalPhotosAndVideos:
					// The title is the personal videos string only when both personal photos and
					// videos are enabled, and the personal photos string otherwise.
					BrowserFragment browserFragment1 = BrowserFragment.newInstance(
							(ConfigManager.getInstance().featurePersonalPhotosEnabled() && ConfigManager.getInstance().featurePersonalVideosEnabled()) ? getString(nl.sybelix.common.R.string.personal_videos) : getString(nl.sybelix.common.R.string.personal_photos),
							" http://raceinfo.example/inapp/event/" + ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id + "/personal-photos", true);
					mKeyListener = browserFragment1;
					replaceFragment(R.id.main_activity_container,
							browserFragment1);
					break;

				case TakeSelfie:
					startActivity(new Intent(this, SelfieActivity.class));
					return;
				case Leaderboards:
					LeaderboardFragment leaderboardFragment = new LeaderboardFragment();
					replaceFragment(R.id.main_activity_container, leaderboardFragment);
					break;
				case Settings:
					Intent settingsIntent = new Intent(this, SettingsActivity.class);
					startActivity(settingsIntent);
					return;

                case ExploreMoreEvents:
                    startActivity(new Intent(this, MultiEventActivity.class));
                    break;

			}

			highlightNavigationItemForEnum(selectedMenuItem);
		}
	}
	@Override
	public void setActionbarBackButtonEnabled(boolean enabled) {
		// Changes only the flag. Unlike setActionBarConfig, it leaves the indicator and the drawer
		// lock as they are.
		this.actionbarBackButtonEnabled = enabled;
	}

	@Override
	public void toggleFullscreen(boolean fullscreen) {
		Timber.d(String.format("toggleFullscreen(%s)", fullscreen));
		View decorView = getWindow().getDecorView();

		// Immersive mode hides the status and navigation bars and lays content out beneath them.
		// Because setSystemUiVisibility replaces the whole flag set, leaving fullscreen with only
		// LAYOUT_STABLE clears all the other flags.
		if (fullscreen) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	@Override
	public void haveVideo(GetPositionResponse response) {

		// When no video fragment exists yet, the response only triggers an attempt to create one
		// and is not passed on. The next response reaches setupVideo, if the setup conditions
		// allowed a fragment to be made.
		if (videoStreamingFragment == null)
		{
			setupLiveVideoFragment();
		}
		else
		{
			videoStreamingFragment.setupVideo(response);
		}
	}
}
