/*
 * Builds the event home screen from the configuration held by ConfigManager. Each configured tile
 * summary is mapped through MAP_LAYOUTS to a card class, created by reflection with a Context,
 * given GridLayout params and added to mGridLayout on the main thread, and cards implementing
 * LoadTile are loaded after their first layout pass. Tile clicks read the summary back from the
 * view tag and either open a URL, swap in a BrowserFragment or hand a menu item to mMenuListener.
 * The call-to-action button's label and action both come from GetCtaState, which compares the
 * current time with the configuration's registration and live-tracking windows. Notifications
 * fetched on resume are stored in mEventNotificationModel, and invalidating the options menu makes
 * onCreateOptionsMenu recompute the badge count from them.
 */
package com.dornevik.eventapp.homescreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.EventNewsModel;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.fragments.BrowserFragment;
import com.dornevik.eventapp.homescreen.cards.LoadTile;
import com.dornevik.eventapp.homescreen.cards.OverviewAboutEventCard;
import com.dornevik.eventapp.homescreen.cards.OverviewCountdownCard;
import com.dornevik.eventapp.homescreen.cards.OverviewCourseMapCard;
import com.dornevik.eventapp.homescreen.cards.OverviewExploreMoreEventsCard;
import com.dornevik.eventapp.homescreen.cards.OverviewFacebookCard;
import com.dornevik.eventapp.homescreen.cards.OverviewLiveTrackingCard;
import com.dornevik.eventapp.homescreen.cards.OverviewNewsCard;
import com.dornevik.eventapp.homescreen.cards.OverviewPhotosCard;
import com.dornevik.eventapp.homescreen.cards.OverviewProfileCard;
import com.dornevik.eventapp.homescreen.cards.OverviewRatingSharingCard;
import com.dornevik.eventapp.homescreen.cards.OverviewSponsorCard;
import com.dornevik.eventapp.homescreen.cards.OverviewTakeSelfieCard;
import com.dornevik.eventapp.homescreen.cards.OverviewTrainingCard;
import com.dornevik.eventapp.homescreen.cards.OverviewTwitterCard;
import com.dornevik.eventapp.homescreen.cards.OverviewVideosCard;
import com.dornevik.eventapp.homescreen.cards.OverviewWeatherCard;
import com.dornevik.eventapp.homescreen.cards.OverviewWebContentCard;
import com.dornevik.eventapp.homescreen.cards.customcards.UtrechtMarathon.UtrechtMarathonCard;
import com.dornevik.eventapp.homescreen.content.EventUpdatesFragment;
import com.dornevik.eventapp.notifications.NotificationEvent;
import com.dornevik.eventapp.util.SimpleShareWrapper;

import java.lang.reflect.Constructor;
import java.util.Date;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.ColorUtil;
import nl.sybelix.common.util.DateUtil;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.SharedPreferencesHelper;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Home screen showing the event's configured tiles in a grid, a call-to-action button, a
 * notifications badge in the toolbar and a header image. Tiles are built once per empty grid, and
 * the tiles and the button are rebuilt whenever a new configuration arrives on the EventBus.
 */
public class HomeTilesFragment extends BaseFragment {

    /**
     * Margin applied on every side of each tile and converted to pixels in calculateTile; with 2
     * dp on each side, two neighbouring tiles sit 4 dp apart.
     */
    public static final int TILE_MARGIN_IN_DP = 2;

    /**
     * Log tag for failures from the notifications call, tile construction and the tile stream.
     */
    private static final String TAG = "HomeFragment";

    /**
     * Shared click handler for every tile built in calculateTile; it relies on the tile's tag
     * being the EventTileSummary set there. For WebContent tiles, a URL containing "external" or
     * ending in "pdf" is handed to whichever app handles ACTION_VIEW and the handler returns at
     * once, while any other URL opens in a BrowserFragment.
     */
    private final View.OnClickListener mOnTileClickListener = (v) -> {
        EventConfigurationModel.EventTileSummary eventTileItem = (EventConfigurationModel.EventTileSummary) v.getTag();
        Navigation.MenuItems menuItem = eventTileItem.menuItem();

        if (eventTileItem.Type == EventTileType.WebContent) {
            if (eventTileItem.Url.contains("external") || eventTileItem.Url.endsWith("pdf")) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(eventTileItem.Url));
                startActivity(i);
                return;
            } else {
                mFragmentListener.replaceFragment(R.id.main_activity_container,
                        BrowserFragment.newInstance(eventTileItem.Title, eventTileItem.Url, true));
            }
        }

        // Tiles with a menu item report an analytics event named by the prefix string plus the
        // item's name, then navigate through mMenuListener; tiles without one only log.
        if (menuItem != null) {
            AnalyticsWrapper.sendButtonPressEvent(getString(R.string.analytics_event_home_tile_prefix) + menuItem.toString());
            mMenuListener.MenuItemSelected(menuItem);
        } else {
            Log.e("HomeTilesFragment", "Tile does not have menuItem attached.");
        }
    };

    /**
     * Holds the tiles; an empty grid in onResume triggers tile building, and handleConfigUpdate
     * clears it before rebuilding.
     */
    private GridLayout mGridLayout;

    /**
     * Its label, visibility and click action are all set by setCtaButton from a CtaState.
     */
    private Button mCtaButton;

    /**
     * Latest notification list from loadNotifications; while it is null the badge count is zero.
     */
    private EventNewsModel mEventNotificationModel;

    /**
     * Unread count shown in the badge and passed to EventUpdatesFragment; calculateNotifsCounter
     * recomputes it every time the options menu is built.
     */
    private int mNotifsCounter;

    private Toolbar mToolbar;

    /**
     * Most recent notifications request, kept so onStop can cancel it; each loadNotifications call
     * replaces it.
     */
    private Call getEventNotificationCall;

    /**
     * Registration here pairs with unregistration in onStop, so configuration and notification
     * events reach this fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Enables the options menu so onCreateOptionsMenu is called and can build the
        // notifications badge.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Only the last request is tracked, so at most that one is cancelled.
        if (getEventNotificationCall != null) {
            getEventNotificationCall.cancel();
        }
    }

    /**
     * Maps each EventTileType's integer value to the card class calculateTile creates; a type
     * without an entry yields no tile. Each listed class needs a public constructor taking only a
     * Context and must be a FrameLayout, or calculateTile returns null for it.
     */
    private static final SparseArray<Class<?>> MAP_LAYOUTS = new SparseArray<>();

    static {
        MAP_LAYOUTS.put(EventTileType.EventInfo.getValue(), OverviewAboutEventCard.class);
        MAP_LAYOUTS.put(EventTileType.CourseMap.getValue(), OverviewCourseMapCard.class);
        MAP_LAYOUTS.put(EventTileType.News.getValue(), OverviewNewsCard.class);
        MAP_LAYOUTS.put(EventTileType.Sponsor.getValue(), OverviewSponsorCard.class);
        MAP_LAYOUTS.put(EventTileType.Photos.getValue(), OverviewPhotosCard.class);
        MAP_LAYOUTS.put(EventTileType.Videos.getValue(), OverviewVideosCard.class);
        MAP_LAYOUTS.put(EventTileType.Facebook.getValue(), OverviewFacebookCard.class);
        MAP_LAYOUTS.put(EventTileType.Twitter.getValue(), OverviewTwitterCard.class);
        MAP_LAYOUTS.put(EventTileType.Weather.getValue(), OverviewWeatherCard.class);
        MAP_LAYOUTS.put(EventTileType.WebContent.getValue(), OverviewWebContentCard.class);
        MAP_LAYOUTS.put(EventTileType.Profile.getValue(), OverviewProfileCard.class);
        MAP_LAYOUTS.put(EventTileType.TrainingPlans.getValue(), OverviewTrainingCard.class);
        MAP_LAYOUTS.put(EventTileType.LiveTracking.getValue(), OverviewLiveTrackingCard.class);
        // TrackActivity shares the live-tracking card with LiveTracking.
        MAP_LAYOUTS.put(EventTileType.TrackActivity.getValue(), OverviewLiveTrackingCard.class);
        MAP_LAYOUTS.put(EventTileType.CountDown.getValue(), OverviewCountdownCard.class);
        MAP_LAYOUTS.put(EventTileType.Selfie.getValue(), OverviewTakeSelfieCard.class);
        MAP_LAYOUTS.put(EventTileType.RatingSharing.getValue(), OverviewRatingSharingCard.class);
        MAP_LAYOUTS.put(EventTileType.ExploreMoreEvents.getValue(), OverviewExploreMoreEventsCard.class);
    }

    /**
     * Sets up the grid, button, toolbar, status bar colour, sponsor message and collapsing title;
     * the tiles themselves are built later in onResume, once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so any layout attributes on the layout's root are not applied
        // from a container.
        View v = inflater.inflate(R.layout.event_home_fragment, null);

        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_home));

        mGridLayout = (GridLayout) v.findViewById(R.id.event_home_grid_layout);
        mCtaButton = (Button) v.findViewById(R.id.main_cta_button);
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.event_home_coordinatorlayout);

        // The status bar uses a darkened shade of the brand's dark background colour.
        coordinatorLayout.setStatusBarBackgroundColor(ColorUtil.darken(getResources().getColor(R.color.brand_background_dark)));

        LinearLayout poweredByContainer = (LinearLayout) v.findViewById(R.id.event_home_sponsor_message);
        // The sponsor message is shown when AppEdition is 0 or the event id resource equals one of
        // the two listed ids, and is hidden otherwise.
        if (ConfigManager.getInstance().getEventConfigurationModel().Configuration.AppEdition == 0 ||
                getResources().getInteger(R.integer.config_event_id) == 1147 || getResources().getInteger(R.integer.config_event_id) == 1164) {
            poweredByContainer.setVisibility(View.VISIBLE);
        }
        else {
            poweredByContainer.setVisibility(View.GONE);
        }
        // Opens a browser at a fixed site with a language path segment from the app's LCID
        // appended; an unlisted LCID appends nothing.
        poweredByContainer.setOnClickListener((view) -> {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://eventmanager.example" + GetLanguageCodeForEventManager(EventApp.getApp().getLCID())));
            startActivity(browserIntent);
        });

        // Sets the button from the configuration cached at view creation; handleConfigUpdate sets
        // it again when a new configuration arrives.
        setCtaButton();

        setCollapsingBar(v);

        return v;
    }

    /**
     * The grid is built only when it is empty, so resuming with the view still intact keeps the
     * existing tiles instead of adding duplicates. The backdrop and notifications are reloaded and
     * a configuration refresh is requested on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mGridLayout != null && mGridLayout.getChildCount() == 0) {
            loadTilesFromConfig();
        }
        loadBackdrop();
        loadNotifications();
        EventApp.getApp().getLiveTrackingManager().onStop();
        ConfigManager.getInstance().forceApiCallToRefreshConfigCache();
    }

    /**
     * An invisible expanded-title style hides the title while the bar is expanded, so the event
     * name shows only once the toolbar collapses.
     */
    private void setCollapsingBar(View v) {

        if (v != null) {
            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);

            if (collapsingToolbarLayout != null) {
                collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.InvisibleHeaderText);
                collapsingToolbarLayout.
                        setTitle(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name);
            }
        }
    }


    /**
     * Maps an LCID string to a path segment of the form "/xx/", for example "1043" gives "/nl/";
     * any other value returns an empty string, so the base URL is used unchanged.
     */
    private String GetLanguageCodeForEventManager(String lcid) {
        String result = "";

        switch (lcid) {
            case "1041":
                result = "/ja/";
                break;
            case "1043":
                result = "/nl/";
                break;
            case "3082":
                result = "/es/";
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Runs again each time the activity invalidates the menu, which loadNotifications does after a
     * successful fetch; this is how a new count reaches the badge.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (inflater == null || menu == null || getActivity() == null) {
            return;
        }

        inflater.inflate(R.menu.home_actions, menu);

        // Notification badge in the action bar
        MenuItem menuItem = menu.findItem(R.id.action_home_notifications);

        if (menuItem != null) {
            // Replaces the item's view with a custom layout holding an icon and a counter text, so
            // a tap goes to the listener set below rather than to onOptionsItemSelected.
            MenuItemCompat.setActionView(menuItem, R.layout.action_bar_notification_icon);

            View notifsBadge = menuItem.getActionView();

            // The count has to be recomputed before the badge reads it below.
            calculateNotifsCounter();

            if (notifsBadge != null) {
                TextView mNotifCounterBtn = (TextView) notifsBadge.findViewById(R.id.notifs_counter);
                ImageView img = (ImageView) notifsBadge.findViewById(R.id.notifs_icon);

                // Opens the updates screen with mNotifsCounter as it stands when the badge is
                // tapped.
                notifsBadge.setOnClickListener((view) -> {
                    mFragmentListener.replaceFragment(R.id.main_activity_container,
                            EventUpdatesFragment.newInstance(4, mNotifsCounter), true);
                });

                int imgResourceId = 0;
                // A positive count shows the number with ic_notifications; zero hides the number
                // with INVISIBLE, which keeps its space, and uses ic_notifications_none.
                if (mNotifsCounter > 0) {
                    mNotifCounterBtn.setVisibility(View.VISIBLE);
                    mNotifCounterBtn.setText(String.valueOf(mNotifsCounter));
                    imgResourceId = R.drawable.ic_notifications;
                } else if (mNotifsCounter == 0) {
                    mNotifCounterBtn.setVisibility(View.INVISIBLE);
                    imgResourceId = R.drawable.ic_notifications_none;
                }

                // Set notification icon and tint it white
                img.setImageResource(imgResourceId);
                // SRC_IN applies white only where the icon is drawn, keeping its transparent
                // areas.
                img.getDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
            }

            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The share action passes the event id and name to the share helper and consumes the
        // click; any other item goes to the base class.
        if (item.getItemId() == R.id.action_home_share) {
            SimpleShareWrapper.share(getActivity(), EventApp.getApp().getEventId(), ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the event's notifications asynchronously and stores the model on success, then
     * invalidates the menu so the badge is rebuilt through onCreateOptionsMenu. The activity check
     * skips that step when the fragment is detached. A failure is only logged, leaving the
     * previous model and count in place.
     */
    private void loadNotifications() {
        getEventNotificationCall = EventInfoServiceApi.getEventNotifications(EventApp.getApp().getEventId(), new ApiCallback<EventNewsModel>() {
            @Override
            public void onSuccess(EventNewsModel eventNotificationModel) {
                mEventNotificationModel = eventNotificationModel;

                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "oops", error);
            }
        });
    }

    /**
     * The unread count is the number of notification items above the stored value from
     * getAppOpenedCount and is never negative. For example, 7 items with a stored value of 4 give
     * 3, and 3 items with a stored value of 4 give 0. Without an activity the stored value is
     * taken as 0, so every item counts.
     */
    private void calculateNotifsCounter() {
        Activity activity = getActivity();
        int oldCounter = 0;

        if (activity != null) {
            oldCounter = SharedPreferencesHelper.getAppOpenedCount(activity);
        }

        if (mEventNotificationModel != null && mEventNotificationModel.Items != null) {
            int newCounter = mEventNotificationModel.Items.size();
            // Only count the items beyond the stored counter
            if (newCounter > oldCounter ) {
                mNotifsCounter = newCounter - oldCounter;
            } else {
                mNotifsCounter = 0;
            }
        } else {
            mNotifsCounter = 0;
        }
    }

    /**
     * Loads the top photo cropped to fill the backdrop and the menu photo fitted inside the header
     * image, each only when its URL is set, and does nothing while the fragment has no view.
     * Because it runs on every resume, photos from the configuration current at that moment are
     * used.
     */
    private void loadBackdrop() {
        EventConfigurationModel config = ConfigManager.getInstance().getEventConfigurationModel();
        View v = getView();
        if (v != null) {
            ImageView imageView = (ImageView) v.findViewById(R.id.backdrop);
            ImageView whiteImageView = (ImageView) v.findViewById(R.id.header_image);

            if (imageView != null && config.Configuration.TopPhotoUrl != null) {

                PicassoWrapper.with(getContext())
                        .load(config.Configuration.TopPhotoUrl).fit().centerCrop().into(imageView);
            }
            if (config.Configuration.MenuPhotoUrl != null) {
                PicassoWrapper.with(getContext())
                        .load(config.Configuration.MenuPhotoUrl).fit().centerInside().into(whiteImageView);

            }
        }
    }

    /**
     * Each tile is computed on the main thread, as views must be, and added there in configuration
     * order. An error ends the stream, so the tiles after it are not added. Null results pass
     * through map and are ignored in setTileToUi.
     */
    private void loadTilesFromConfig() {
        Observable.from(ConfigManager.getInstance().getEventConfigurationModel().Tiles)
                .map((o) -> calculateTile((EventConfigurationModel.EventTileSummary) o))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((o) -> setTileToUi((TileViewModel) o),
                     (ex) -> Log.e(TAG, "Error", ex));
    }

    /**
     * Builds one tile view and its grid placement from a summary. It returns null when the type
     * has no card, when it is a course map in the Chinese app, or when the card cannot be
     * constructed. One specific event id with a WebContent tile titled "112" is passed to a custom
     * card factory instead of the map.
     */
    @Nullable
    final TileViewModel calculateTile(EventConfigurationModel.EventTileSummary eventTileItem) {

        FrameLayout tile;
        Class<?> clazz;
        GridLayout.LayoutParams params;

        // Tile width is worked out from the full screen width, not from the grid's own width.
        Point screenSize = ScreenUtil.getScreenSize(getContext());

        if (EventApp.getApp().getEventId() == 1618 && eventTileItem.Type == EventTileType.WebContent &&
                StringUtil.isNotNullOrEmpty(eventTileItem.Title) && eventTileItem.Title.equals("112")) {
            return UtrechtMarathonCard.createCustomTile(getContext(), eventTileItem, mGridLayout, screenSize);
        }
        else {

            if (eventTileItem.Type == EventTileType.CourseMap && EventApp.getApp().isChineseApp()) {
                // Course map is not shown in the Chinese app
                return null;
            } else {
                clazz = MAP_LAYOUTS.get(eventTileItem.Type.getValue());
            }

            if (clazz == null) {
                // No card for this tile type
                return null;
            }

            tile = null;

            try {
                // Reflection needs a public constructor with exactly one Context parameter. A
                // missing constructor, a constructor that throws, or a class that is not a
                // FrameLayout all end in the catch blocks and leave tile null.
                Constructor<?> constructor = clazz.getConstructor(Context.class);

                tile = (FrameLayout) constructor.newInstance(getContext());
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
            }

            if (tile == null) {
                return null;
            }

            // Row and column start and span come straight from the configuration, and FILL
            // stretches the tile across all its cells.
            GridLayout.Spec row = GridLayout.spec(eventTileItem.RowStart, eventTileItem.RowSpan, GridLayout.FILL);
            GridLayout.Spec column = GridLayout.spec(eventTileItem.ColumnStart, eventTileItem.ColumnSpan, GridLayout.FILL);

            params = new GridLayout.LayoutParams(row, column);
            // Width is the screen width divided by the column count, times the span, minus 8 dp.
            // With a 1080 px screen, 2 columns, span 2 and 8 dp = 24 px at 3x density: 1080 / 2 =
            // 540, times 2 gives 1080, minus 24 gives 1056 px. The integer division comes first,
            // so any remainder of the per-column width is lost once for each spanned column.
            params.width = screenSize.x / mGridLayout.getColumnCount() * eventTileItem.ColumnSpan - DpConverter.dpToPx(8);

            int marginInPx = DpConverter.dpToPx(TILE_MARGIN_IN_DP);
            params.setMargins(marginInPx, marginInPx, marginInPx, marginInPx);

            // RowSpan decides the height first: spans of one and two rows use fixed resource
            // heights, and only other spans look at Size; a span of 2 uses the same resource as
            // Size Mini.
            if (eventTileItem.RowSpan == 1) {

                params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_one_row_span_height));

            } else if (eventTileItem.RowSpan == 2) {

                params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_mini_height));

            } else {

                // Height follows the configured tile size
                if (eventTileItem.Size == EventConfigurationModel.EventTileSize.Mini.getValue()) {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_mini_height));
                } else if (eventTileItem.Size == EventConfigurationModel.EventTileSize.Normal.getValue()) {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_normal_height));
                } else if (eventTileItem.Size == EventConfigurationModel.EventTileSize.Large.getValue()) {
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_large_height));
                } else {
                    // Any Size other than Mini, Normal or Large, including unknown values, gets
                    // the extra-large height.
                    params.height = DpConverter.dpToPx(getResources().getInteger(R.integer.tile_sizemode_xlarge_height));
                }
            }

            // The tag carries the summary to the click listener and to LoadTile.onLoad, which both
            // read it back from the view.
            tile.setTag(eventTileItem);
            tile.setOnClickListener(mOnTileClickListener);

            return new TileViewModel(tile, params);
        }
    }

    final void setTileToUi(TileViewModel tileViewModel) {
        if (tileViewModel == null) {
            return;
        }

        // A tile that already has a parent is not added again, so the same view is never added
        // twice.
        if (tileViewModel.tile.getParent() == null) {
            mGridLayout.addView(tileViewModel.tile, tileViewModel.params);
        }

        // onLoad needs the tile laid out. The flag makes it run once, and the listener removes
        // itself after its first layout pass.
        if (tileViewModel.tile instanceof LoadTile) {
            // Load the tile only once it has been laid out
            ViewTreeObserver vto = tileViewModel.tile.getViewTreeObserver();
            final View finalTileView = tileViewModel.tile;
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean loaded = false;

                @Override
                public void onGlobalLayout() {
                    if (!loaded) {
                        LoadTile tile = (LoadTile) finalTileView;
                        EventConfigurationModel.EventTileSummary eventTileItem = (EventConfigurationModel.EventTileSummary) finalTileView.getTag();
                        tile.onLoad(HomeTilesFragment.this, eventTileItem);
                        loaded = true;
                    }
                    // The observer captured when the listener was added may no longer be alive, so
                    // removal falls back to the view's current observer.
                    ViewTreeObserver observer = vto.isAlive() ? vto : finalTileView.getViewTreeObserver();
                    observer.removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Read from the current configuration on each call, so the title follows configuration
     * updates.
     */
    @Override
    public String getActionBarTitle() {
        return ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name;
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so views are touched on the right
     * thread. Clearing the grid first matters because setTileToUi only adds views; without it the
     * new tiles would join the old ones. Tiles and the button are read from ConfigManager, not
     * from the posted model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleConfigUpdate(EventConfigurationModel eventConfigurationModel) {
        Log.d(TAG, "handleConfigUpdate");
        mGridLayout.removeAllViews();
        loadTilesFromConfig();
        setCtaButton();
    }

    /**
     * Runs on the posting thread and only starts a new fetch, whose result reaches the badge
     * through loadNotifications.
     */
    @Subscribe
    public void handleNotificationEvent(NotificationEvent event) {

        loadNotifications();
    }

    /**
     * Computes the state now and applies it; callers can also pass a state directly to the
     * overload.
     */
    public void setCtaButton() {

        CtaState ctaState = GetCtaState();
        setCtaButton(ctaState);
    }

    /**
     * The given state sets only the label and visibility, because the listener below computes its
     * own state when clicked, so a state passed in other than GetCtaState's result leaves the
     * action unchanged.
     */
    public void setCtaButton(CtaState ctaState) {

        // The click action uses the state at the moment of the click
        mCtaButton.setOnClickListener((view) -> {
            switch (GetCtaState()) {
                case Hidden:
                    break;
                case LiveNow:
                case LiveTrackingBeforeEvent:
                    mMenuListener.MenuItemSelected(Navigation.MenuItems.LiveTracking);
                    break;
                case Results:
                        mMenuListener.MenuItemSelected(Navigation.MenuItems.EventResults);
                    break;
                case Register:
                    String url = ConfigManager.getInstance().getEventConfigurationModel().Configuration.RegistrationUrl;
                    if (!StringUtil.isNullOrEmpty(url)) {
                        mFragmentListener.replaceFragment(R.id.main_activity_container,
                                BrowserFragment.newInstance(getString(R.string.register), ConfigManager.getInstance().getEventConfigurationModel().Configuration.RegistrationUrl, true));
                    } else {
                        Toast.makeText(getContext(), "No registration URL has been set!", Toast.LENGTH_LONG).show();
                    }
                    break;
                case StartRun:


                    // StartRun follows the participant whose external id is stored with this
                    // event's bib claim; the host activity must be a BaseActivity.
                    String externalId = BibClaimManager.getParticipantExternalId(getContext(), EventApp.getApp().getEventId());
                    BaseActivity activity = (BaseActivity)getActivity();
                    activity.followParticipantFromExternalId(externalId);
                    break;
            }
        });

        switch (ctaState) {
            case Register:
                // Register shows the button only when a registration URL is set, so an open
                // registration window with no URL hides it.
                String url = ConfigManager.getInstance().getEventConfigurationModel().Configuration.RegistrationUrl;
                if (!StringUtil.isNullOrEmpty(url)) {
                    mCtaButton.setVisibility(View.VISIBLE);
                    mCtaButton.setText(getString(R.string.register));
                } else {
                    mCtaButton.setVisibility(View.GONE);
                }
                break;
            // Both live states share the same label and action and differ only in how GetCtaState
            // reaches them.
            case LiveTrackingBeforeEvent:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.live_tracking));
                break;

            case LiveNow:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.live_tracking));
                break;
            case StartRun:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(R.string.event_timing_card_race_start_race_button);
                break;
            case Results:
                mCtaButton.setVisibility(View.VISIBLE);
                mCtaButton.setText(getString(R.string.results));
                break;
            case Hidden:
                mCtaButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * States that GetCtaState chooses in priority order: Register, then LiveTrackingBeforeEvent,
     * then StartRun or LiveNow, then Results, otherwise Hidden.
     */
    public enum CtaState {
        Register,
        LiveTrackingBeforeEvent,
        LiveNow,
        Results,
        Hidden,
        StartRun
    }

    /**
     * Picks the first state whose time window contains the current time. Without a configuration
     * the button is hidden, and one specific event id always gets LiveNow. Open registration beats
     * everything else, then live tracking due to start within 7 days, then live tracking available
     * now, which becomes StartRun when a bib has been claimed, and then results once live tracking
     * has ended and either a results URL or the results feature is set.
     */
    private CtaState GetCtaState() {

        CtaState ctaState;

        EventConfigurationModel eventModel = ConfigManager.getInstance().getEventConfigurationModel();

        EventConfigurationModel.AppConfigModel config = eventModel.Configuration;

        if (config == null) {
            ctaState = CtaState.Hidden;
        } else {

            if (EventApp.getApp().getEventId() == 1147) {
                ctaState = CtaState.LiveNow;
            } else {

                // The comparisons are strict, so at the exact opening or closing instant
                // registration counts as closed.
                Date now = new Date();

                if (config.RegistrationOpenTimeUtc != null
                        && config.RegistrationCloseTimeUtc != null
                        && now.after(config.RegistrationOpenTimeUtc)
                        && now.before(config.RegistrationCloseTimeUtc)) {
                    ctaState = CtaState.Register;
                } else {

                    // If live tracking starts at time T, this state holds from T minus 7 days
                    // until T, with both ends excluded.
                    if (config.isFeatureLiveTrackingEnabled() &&
                            config.LiveTrackingAvailableFromUtc != null &&
                            now.after(DateUtil.addDaysToDate(config.LiveTrackingAvailableFromUtc, -7)) &&
                            now.before(config.LiveTrackingAvailableFromUtc)) {
                        ctaState = CtaState.LiveTrackingBeforeEvent;
                    } else {

                        if (config.isFeatureLiveTrackingEnabled() && EventApp.getApp().getLiveTrackingManager().isLiveTrackingAvailableNow()) {


                            // StartRun needs an attached activity to read the bib claim; when the
                            // fragment is detached, the state falls back to LiveNow.
                            Context context = getActivity();
                            if (context != null && BibClaimManager.getBibClaim(getActivity(), EventApp.getApp().getEventId()) != null) {
                                ctaState = CtaState.StartRun;
                            } else {
                                ctaState = CtaState.LiveNow;
                            }
                        } else {
                            // Results needs a known live-tracking end time that has passed; a null
                            // LiveTrackingAvailableTillUtc keeps the button hidden even when
                            // results are enabled.
                            if (config.LiveTrackingAvailableTillUtc != null && now.after(config.LiveTrackingAvailableTillUtc) && (StringUtil.isNotNullOrEmpty(config.ResultsUrl)|| ConfigManager.getInstance().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled)) {
                                ctaState = CtaState.Results;
                            } else {
                                ctaState = CtaState.Hidden;
                            }
                        }
                    }
                }
            }
        }
        return ctaState;
    }
}
