/*
 * Drives the live-tracking overview screen: a list of followed participants, an optional map, a
 * participant search in the toolbar, and status and no-connection banners. onCreateView builds the
 * list, buttons, search panel and banners from the shared live-tracking manager.
 * onPrepareOptionsMenu wires the toolbar search into an Rx pipeline that debounces typed queries,
 * calls the find-participants service off the main thread and fills the search adapter. Between
 * onStart and onStop, EventBus delivers position responses, races, progress, errors and banner
 * messages. Follow requests and sticky login events are posted on the bus, and the sticky event
 * tells onActivityResult which action to resume after login.
 */
package com.dornevik.eventapp.livetracking.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding.support.v7.widget.RxSearchView;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.bibclaim.BibClaimActivity;
import com.dornevik.eventapp.bibclaim.BibClaimManager;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.livetracking.NetworkChangeReceiver;
import com.dornevik.eventapp.livetracking.ReplayManager;
import com.dornevik.eventapp.livetracking.ResultsManager;
import com.dornevik.eventapp.livetracking.adapters.ParticipantOverviewAdapter;
import com.dornevik.eventapp.livetracking.adapters.ParticipantSearchListAdapter;
import com.dornevik.eventapp.livetracking.events.FollowRequestEvent;
import com.dornevik.eventapp.livetracking.events.HandleLoginEvent;
import com.dornevik.eventapp.livetracking.events.LiveErrorEvent;
import com.dornevik.eventapp.livetracking.events.NetworkMessageEvent;
import com.dornevik.eventapp.livetracking.events.ParticipantToDisplayEvent;
import com.dornevik.eventapp.livetracking.events.ProgressIndicatorEvent;
import com.dornevik.eventapp.livetracking.events.StatusMessageEvent;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.helpers.SearchViewColorHelper;
import com.dornevik.eventapp.livetracking.models.BibClaim;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.FindParticipantsResponse;
import com.dornevik.eventapp.livetracking.models.FollowRequest;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.OverviewItemViewModel;
import com.dornevik.eventapp.livetracking.models.StatusMessageHolder;
import com.dornevik.eventapp.onboarding.fragments.StartOnboardingFragment;
import com.dornevik.eventapp.util.SimpleShareWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.jalnedex.core.ui.Navigation;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.interfaces.SocialShareConfigProvider;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.ui.MaxHeightScrollView;
import nl.sybelix.common.util.ScreenUtil;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Also serves as the map's status listener, the share config provider, the click listener for
 * overview rows and the listener the detail fragment calls when following stops.
 */
public class LiveTrackingOverviewFragment extends BaseFragment implements LiveTrackingMapFragment.MapStatusListener,
        SocialShareConfigProvider,
        ParticipantOverviewAdapter.OnParticipantClickListener,
        ParticipantDetailFragment.ParticipantDetailListener {


    /**
     * Shown instead of the search result holder when the search adapter holds no items;
     * updateViews in initSearchViews switches the two.
     */
    @BindView(R.id.participant_search_list_empty_view)
    View emptyView;
    /**
     * Visible only after a search returns more than one registration; a click follows every listed
     * participant not yet tracked.
     */
    @BindView(R.id.live_tracking_search_button_add_all)
    Button mButtonAddAll;
    @BindView(R.id.live_tracking_header_no_results_found)
    TextView mHeaderNoResults;
    @BindView(R.id.live_tracking_header_text)
    TextView mHeaderText;
    /**
     * Stays null when the map is skipped, so onPause and handlePositionUpdate null-check it before
     * use.
     */
    private LiveTrackingMapFragment mMapFragment;
    @BindView(R.id.live_tracking_panel_no_connection)
    LinearLayout mNoConnectionLayout;
    @BindView(R.id.live_tracking_panel_no_connection_textview)
    TextView mNoConnectionTextView;
    @BindView(R.id.live_tracking_overview_layout)
    LinearLayout mOverviewLayout;
    /**
     * Created once in initParticipantList and reused when the view is rebuilt, because creation is
     * skipped when it is already set.
     */
    public ParticipantOverviewAdapter mParticipantListAdapter;
    @BindView(R.id.live_tracking_overview_list)
    RecyclerView mParticipantRecyclerView;
    @BindView(R.id.live_tracking_header_progress_bar)
    LinearLayout mProgressLayout;
    @BindView(R.id.participant_search_list_holder)
    LinearLayout mSearchHolder;
    /**
     * Null until the options menu has been prepared; showSearchInputField does nothing before
     * then.
     */
    private MenuItem mSearchItem;
    @BindView(R.id.live_tracking_search_layout_container)
    FrameLayout mSearchLayout;
    private ParticipantSearchListAdapter mSearchListAdapter;
    public SearchView mSearchView;
    /**
     * Subscription of the toolbar search pipeline; replaced each time the menu is prepared and
     * unsubscribed in onDestroy.
     */
    private Subscription mSearchSubscription;
    /**
     * Kept so a rebuilt view can unregister the previous observer, whose captured disclaimer view
     * belongs to the old layout.
     */
    private RecyclerView.AdapterDataObserver mParticipantListObserver;
    /**
     * True while the no-connection banner holds a message; the status banner stays hidden during
     * that time so the two never stack.
     */
    private boolean mShowingNetworkMessage;

    @BindView(R.id.live_tracking_status_message_panel)
    LinearLayout mStatusMessageLayout;

    @BindView(R.id.live_tracking_panel_status_message_textview)
    TextView mStatusMessageTextView;

    @BindView(R.id.shared_toolbar)
    Toolbar mToolbar;
    /**
     * Non-null only while registered, which keeps start and stop from registering twice or
     * unregistering nothing.
     */
    private NetworkChangeReceiver networkChangeReceiver;

    @BindView(R.id.participant_search_list)
    RecyclerView searchList;

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with the unregister in onStop, so bus events reach this fragment only while it is
        // started.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        // Drops the connectivity receiver registered by onResume or handleError;
        // stopListenConnectivityChange does nothing when none is registered.
        stopListenConnectivityChange();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tells the shared live-tracking manager the screen is gone, mirroring its onResume and
        // onPause calls.
        EventApp.getApp().getLiveTrackingManager().onStop();

        // Ends the search pipeline so no late response reaches views of a destroyed fragment.
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.live_tracking_overview_fragment, container, false);
        // Binding must come before every helper below, since they all read the bound views.
        ButterKnife.bind(this, v);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_live_tracking_overview));

        // For now we don't show the map for chinese apps
        if (!EventApp.getApp().isChineseApp()) {
            addMap();
        } else {
            // hide map if chinese app
            ViewParent parent = v.findViewById(R.id.live_tracking_map_container).getParent();
            if (parent != null) {
                ((View) parent).setVisibility(View.GONE);
            }

            // With the map gone, the list container is stretched to full height and its height cap
            // lifted, so the list fills the space the map held.
            MaxHeightScrollView maxHeightScrollView = (MaxHeightScrollView) v.findViewById(R.id.list_view_max_height_container);
            ViewGroup.LayoutParams layoutParams = maxHeightScrollView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            maxHeightScrollView.setLayoutParams(layoutParams);
            maxHeightScrollView.setMaxHeight(Integer.MAX_VALUE);
        }

        // Order matters: the list adapter must exist before getRaceInfo at the end, and
        // initSearchViews needs the add-all button and header views bound above.
        initParticipantList(v);

        setupButtons(v);

        initSearchViews(mSearchLayout);

        setupStatusAndConnectionMessageViews(v);

        // Pushes races the helper already holds into the list adapter; a null model leaves the
        // adapter untouched.
        getRaceInfo();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume; setHasOptionsMenu lets the host call onCreateOptionsMenu and
        // onPrepareOptionsMenu, where the search pipeline is built.
        mMenuListener.highlightNavigationItemForEnum(Navigation.MenuItems.LiveTracking);
        setHasOptionsMenu(true);

        EventApp.getApp().getLiveTrackingManager().onResume();

        // The connectivity receiver is registered only while offline, so a regained connection can
        // be reported; onStop removes it again.
        if (!CacheManager.isNetworkAvailable(getActivity())) {
            startListenConnectivityChange();
        }
    }

    /**
     * Does nothing if either the adapter or the race model is missing, so it is harmless to call
     * before the list exists.
     */
    private void getRaceInfo() {
        EventRacesModel eventRacesModel = EventRacesHelper.getEventRacesModel();

        if (mParticipantListAdapter != null && eventRacesModel != null) {
            mParticipantListAdapter.setRaceInfo(eventRacesModel);
        }
    }

    public void setupStatusAndConnectionMessageViews(View v) {

        // Tapping the status banner hides it and marks each stored holder whose text matches the
        // shown text as dismissed, which makes the StatusMessageEvent handler ignore that message
        // afterwards.
        mStatusMessageLayout.setOnClickListener(view -> {
            mStatusMessageLayout.setVisibility(View.GONE);

            for (StatusMessageHolder message : EventApp.getApp().getLiveTrackingManager().statusMessagesHolder) {

                if (message.statusMessage.equals(mStatusMessageTextView.getText())) {
                    message.hasBeenDismissed = true;
                }

            }

        });

    }

    private void setupButtons(View view) {

        // Each view is looked up by id in the inflated layout; only the track-me button is
        // null-checked, so the others must exist there.
        View seachButton = view.findViewById(R.id.button_search_participants);
        View shareMyProgressButton = view.findViewById(R.id.button_track_me);
        View leaderboardsButton = view.findViewById(R.id.button_view_leaderboards);
        View resultsButton = view.findViewById(R.id.button_view_results);
        ImageView bannerView = (ImageView) view.findViewById(R.id.live_tracking_footer_banner_view);

        seachButton.setOnClickListener(btnSearch -> showSearchInputField());

        if (shareMyProgressButton != null) {
            // Share-my-progress is offered only while live tracking has not expired.
            shareMyProgressButton.setVisibility(EventApp.getApp().getLiveTrackingManager().isLiveTrackingExpired() ? View.GONE : View.VISIBLE);
            shareMyProgressButton.setOnClickListener(btnProgress -> showTrackMe());
        }

        // Visibility and the click handler follow the same config flag, so a hidden button gets no
        // listener.
        leaderboardsButton.setVisibility(ConfigManager.getInstance().showLeaderboards() ? View.VISIBLE : View.GONE);

        if (ConfigManager.getInstance().showLeaderboards()) {
            leaderboardsButton.setOnClickListener(btnLeaderboards -> {

                if (mMenuListener != null) {
                    mMenuListener.MenuItemSelected(Navigation.MenuItems.Leaderboards);
                }

            });
        }

        // Results are the opposite of track-me: the button shows only once live tracking has
        // expired, and only if the event enables results at all.
        if (ConfigManager.getInstance().getEventConfigurationModel().Configuration.FeatureEventResultsEnabled) {
            resultsButton
                    .setVisibility(!EventApp.getApp().getLiveTrackingManager().isLiveTrackingExpired() ?
                            View.GONE :
                            View.VISIBLE
                    );
            resultsButton.setOnClickListener(btnResults -> showResults());
        } else {
            resultsButton.setVisibility(View.GONE);
        }

        setupBannerView(bannerView);

    }

    /**
     * Shows a sponsor banner only when a logo URL is configured; otherwise the banner view is
     * hidden.
     */
    private void setupBannerView(ImageView bannerView) {
        String logoUrl = ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingSponsorLogoUrl;

        if (StringUtil.isNotNullOrEmpty(logoUrl)) {
            bannerView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = bannerView.getLayoutParams();
            // Height is three twentieths of the screen width, multiplied before dividing so
            // integer division loses little: a 1081-pixel width gives 1081 * 3 = 3243, / 20 = 162
            // pixels.
            params.height = ScreenUtil.getScreenWidth(getActivity()) * 3 / 20;
            bannerView.setLayoutParams(params);
            PicassoWrapper.with(getContext()).load(logoUrl).centerInside().fit().into(bannerView);

            // Read once at setup; the click handler uses this captured value.
            String navigateUrl = ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingSponsorNavigateUrl;

            bannerView.setOnClickListener(view -> {
                AnalyticsWrapper.sendButtonPressEvent("live_tracking_banner_click");

                // A click with no navigate URL is only reported to analytics.
                if (StringUtil.isNotNullOrEmpty(navigateUrl)) {
                    Uri parsedURL = null;
                    // A parse failure is logged and leaves parsedURL null, which skips navigation.
                    try {
                        parsedURL = Uri.parse(navigateUrl);
                    } catch (ParseException e) {
                        Timber.d(e, "Url could not be parsed: " + navigateUrl);
                    }

                    if (parsedURL != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, parsedURL);
                        final PackageManager manager = getActivity().getPackageManager();
                        // Checks that some activity can handle the URL before starting it, so an
                        // unhandled URL is logged instead of making startActivity throw
                        // ActivityNotFoundException.
                        final List<ResolveInfo> infos = manager.queryIntentActivities(browserIntent, 0);

                        if (infos.size() > 0) {
                            startActivity(browserIntent);
                        } else {
                            Timber.d("No activity for intent, likely an invalid url: " + navigateUrl);
                        }
                    }
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first removes any items already in the menu, so only this screen's menu shows;
        // nothing is inflated while the fragment is detached.
        menu.clear();

        if (isAdded()) {
            inflater.inflate(R.menu.live_tracking_overview_menu, menu);
        }
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (isAdded()) {
            // Looked up on each prepare, so mSearchItem and mSearchView point to the menu just
            // prepared.
            mSearchItem = menu.findItem(R.id.search_participants);
            mSearchView =
                    (SearchView) MenuItemCompat.getActionView(
                            mSearchItem
                    );

            SearchViewColorHelper.changeColor(
                    SearchViewColorHelper.findAutoCompleteTextView(
                            mSearchView
                    )
            );

            mSearchView.setQueryHint(getString(nl.sybelix.common.R.string.search));

            // The previous pipeline is ended first, since each prepare subscribes to a new
            // SearchView.
            if (mSearchSubscription != null) {
                mSearchSubscription.unsubscribe();
            }
            // Empty queries are dropped, and each kept query shows the progress header at once.
            // After moving to the io scheduler the stream waits for 400 ms of quiet, so typing
            // "ann" quickly sends one request for "ann" rather than three. onBackpressureLatest
            // keeps only the newest query while a request runs, concatMap runs requests one at a
            // time in order, and a failed request is logged and yields nothing, so the pipeline
            // keeps going.
            mSearchSubscription = RxSearchView.queryTextChanges(mSearchView)
                    .filter(charSequence -> !TextUtils.isEmpty(charSequence))
                    .doOnNext(charSequence -> showProgress())
                    .doOnNext(charSequence -> Timber.d("searching: " + charSequence))
                    .observeOn(Schedulers.io())
                    .debounce(400, TimeUnit.MILLISECONDS).onBackpressureLatest()
                    .concatMap(searchTerm -> {
                        return EventRetrofitApiClient.getLiveService()
                                .FindParticipantsObservable(EventApp.getApp().getEventId(), searchTerm.toString())
                                .subscribeOn(Schedulers.newThread())
                                .onErrorResumeNext((Func1<Throwable, Observable<? extends FindParticipantsResponse>>) throwable -> {
                                    Timber.e(throwable, "error");
                                    return Observable.empty();
                                });
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            participantsResponse -> {
                                // Skips responses that arrive after the fragment has left its
                                // activity.
                                if (getActivity() != null) {

                                    // When the service reports registrations unavailable and none
                                    // came back, the unavailable message shows and the list is
                                    // left as it was. Otherwise an empty list shows the no-match
                                    // message, a non-empty one restores the header, and either way
                                    // the adapter gets the new list.
                                    if (!participantsResponse.RegistrationsAvailable && (participantsResponse.Registrations == null || participantsResponse.Registrations.isEmpty())) {
                                        showNoResults(getString(R.string.event_timing_live_tracking_registrations_not_available));
                                    } else {

                                        if (participantsResponse.Registrations.isEmpty()) {
                                            showNoResults(getString(R.string.event_timing_live_tracking_no_search_results));
                                        } else {
                                            mProgressLayout.setVisibility(View.INVISIBLE);
                                            mHeaderText.setVisibility(View.VISIBLE);
                                        }

                                        // Add all appears only for two or more hits: three results
                                        // show it, one hides it.
                                        mButtonAddAll.setVisibility(participantsResponse.Registrations.size() > 1 ? View.VISIBLE : View.GONE);

                                        mSearchListAdapter.setParticipants(participantsResponse.Registrations);
                                    }
                                }
                            },
                            throwable -> {
                                // Reached only if an error escapes the per-request recovery; Rx
                                // then ends the subscription, so typing no longer searches until
                                // the menu is prepared again.
                                Timber.e(throwable);
                                showNoResults(getString(R.string.event_timing_live_tracking_registrations_not_available));
                            }
                    );

            // Expanding requires a login. A logged-in user gets focus, a cleared result list and
            // the search panel. Otherwise a sticky login event records the search to resume, and
            // returning false keeps the item collapsed.
            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    if (EventApp.getApp().isLoggedIn()) {
                        mSearchView.requestFocusFromTouch();
                        mSearchListAdapter.clear();
                        showSearchListAndMessages();
                        return true;
                    }

                    EventBus.getDefault().postSticky(new HandleLoginEvent(true, false, false));
                    showAccountDialog();
                    return false;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    hideSearch();
                    return true;
                }
            });

            // Closing the search view hides the panel the same way as collapsing the item.
            mSearchView.setOnCloseListener(() -> {
                hideSearch();
                return true;
            });

            // The toolbar track-me action follows the same expiry rule as the track-me button.
            final MenuItem trackMeMenuItem = menu.findItem(R.id.action_track_me);
            if (trackMeMenuItem != null) {
                trackMeMenuItem.setVisible(!EventApp.getApp().getLiveTrackingManager().isLiveTrackingExpired());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share consumes the selection by returning true; track-me still passes it to the
        // superclass after handling it.
        final int id = item.getItemId();

        if (id == R.id.action_track_me) {
            showTrackMe();

        } else if (id == R.id.action_share) {
            SimpleShareWrapper.share(getActivity(), EventApp.getApp().getEventId(), ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAccountDialog() {

        // Reads without removing the sticky login event posted just before, only to report which
        // flow asked for login; onActivityResult removes it later.
        HandleLoginEvent event = EventBus.getDefault().getStickyEvent(HandleLoginEvent.class);

        if (event != null) {
            if (event.isSearching) {
                AnalyticsWrapper.sendEvent("ui_action", "onboarding", "live_tracking_search_login_shown");
            } else if (event.showTrackMe) {
                AnalyticsWrapper.sendEvent("ui_action", "onboarding", "live_tracking_participate_login_shown");
            }
        }

        // A user who is already logged in gets no dialog.
        if (!EventApp.getApp()
                .isLoggedIn()) {

            // The onboarding dialog is shown with this fragment as its target; any failure while
            // getting the fragment manager or showing it is logged rather than thrown.
            try {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                StartOnboardingFragment startOnboardingFragment = StartOnboardingFragment.newInstance(true);
                if (!startOnboardingFragment.isAdded()) {
                    // Start the wizard.
                    startOnboardingFragment.setTargetFragment(this, 58314);
                    startOnboardingFragment.show(fm, "");
                }
            } catch (Exception ex) {
                Timber.e("Could not show account dialog!",
                        ex
                );
            }
        }
    }

    private void initParticipantList(View v) {

        // The list sits inside a scroll container and never scrolls itself: nested scrolling is
        // off and the layout manager below reports that it cannot scroll vertically.
        mParticipantRecyclerView.setNestedScrollingEnabled(false);
        SimpleItemAnimator animator = (SimpleItemAnimator) mParticipantRecyclerView.getItemAnimator();
        // Turning off change animations avoids a cross-fade on every row each time positions are
        // updated in place.
        animator.setSupportsChangeAnimations(false);

        // Every row is assumed to have this fixed height; the layout manager uses it to size the
        // whole list.
        final int childHeight = (int) v.getContext().getResources().getDimension(com.sybelix.trainingplans.R.dimen.live_tracking_overview_participant_item_height);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public void setMeasuredDimension(int widthSize, int heightSize) {
                // Measures the list as item count times row height, so every row shows inside the
                // scrolling parent; 4 items at 72 pixels give a height of 288.
                super.setMeasuredDimension(widthSize, mParticipantRecyclerView.getAdapter().getItemCount() * childHeight);
            }

        };

        mParticipantRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is built from the manager's tracked participants only the first time; a
        // rebuilt view reuses it with its current items.
        if (mParticipantListAdapter == null) {
            List<OverviewItemViewModel> list = new ArrayList<>();

            for (Registration registration : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                list.add(new OverviewItemViewModel(registration));
            }

            mParticipantListAdapter = new ParticipantOverviewAdapter(getContext(), list, EventApp.getApp().getLiveTrackingManager().isLiveTrackingExpired(), this);
        }

        // Requests results for the tracked participants, which the adapter shows if any arrive.
        tryGetResultsData();

        final View disclaimer = v.findViewById(R.id.footer_disclaimer);
        // The disclaimer is hidden while no participant is followed; the observer below keeps it
        // in step.
        disclaimer.setVisibility(mParticipantListAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);

        // Detaches the observer of an earlier view so it stops updating views of the old layout.
        if (mParticipantListObserver != null) {
            mParticipantListAdapter.unregisterAdapterDataObserver(mParticipantListObserver);
        }
        // Each change, insert, range change or removal checks whether the list is empty and hides
        // both the disclaimer and the list once no items remain.
        mParticipantListObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                disclaimer.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
                mParticipantRecyclerView.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);

                disclaimer.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
                mParticipantRecyclerView.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);

                disclaimer.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
                mParticipantRecyclerView.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);

                disclaimer.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
                mParticipantRecyclerView.setVisibility(mParticipantListAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
            }
        };
        mParticipantListAdapter.registerAdapterDataObserver(mParticipantListObserver);

        // Attached after the observer is registered, so the first notifications already switch
        // visibility.
        mParticipantRecyclerView.setAdapter(mParticipantListAdapter);

    }

    private void tryGetResultsData() {
        // Results are fetched only when native results are enabled and replay data is not shown;
        // handlePositionUpdate skips positions under the same condition, so the list takes either
        // results or live positions.
        if (ConfigManager.getInstance().showNativeAppResults() && !ReplayManager.shouldShowReplayData()) {

            ResultsManager.getLiveTrackingParticipantsResults(new ResultsManager.ResultsManagerListener() {
                @Override
                public void handleResultsData(List<ParticipantResult> results) {
                    // A null or empty result list leaves whatever the adapter already shows.
                    if (results != null && !results.isEmpty()) {
                        mParticipantListAdapter.setResults(results);
                    }
                }

                @Override
                public void handleError(Throwable e) {
                    //no handling of errors right now, just don't show results data. Don't show error messages either.
                }
            });

        }
    }

    /**
     * Requires a login; then a stored bib claim with an external id decides between following and
     * showing that participant or opening the bib claim screen.
     */
    private void showTrackMe() {

        if (EventApp.getApp().isLoggedIn()) {
            Activity parentActivity = getActivity();

            BibClaim bibClaim = BibClaimManager.getBibClaim(EventApp.getApp(), EventApp.getApp().getEventId());

            if (bibClaim != null && StringUtil.isNotNullOrEmpty(bibClaim.externalId)) {

                // Only an untracked claim is followed, so repeated taps do not post duplicate
                // follow requests.
                if (!EventApp.getApp().getLiveTrackingManager().isBeingTracked(bibClaim.externalId)) {
                    Registration registration = new Registration();
                    registration.ExternalId = bibClaim.externalId;
                    registration.Chipcode = bibClaim.bibTag;
                    EventBus.getDefault().post(new FollowRequestEvent(getActivity(), true, registration, new FollowRequest()));
                }

                // The display request runs right away; if the tracked list does not yet hold the
                // participant, onEvent finds no match and asks the activity to follow by external
                // id.
                onEvent(new ParticipantToDisplayEvent(null,
                        bibClaim.externalId, null));
            } else if (parentActivity != null) {
                Timber.d("showTrackMe() chipcode is not good parentActivity is");
                parentActivity.startActivity(new Intent(getContext(), BibClaimActivity.class));
            }

        } else {

            Timber.d("showTrackMe() not looged in");

            // The sticky event records track-me as the action for onActivityResult to resume after
            // login.
            EventBus.getDefault().postSticky(new HandleLoginEvent(false, false, true));

            showAccountDialog();
        }
    }

    /**
     * Sets up the search result panel: a plain vertical list, the idle header and the add-all
     * action.
     */
    private void initSearchViews(View v) {

        searchList.setLayoutManager(new LinearLayoutManager(getContext()));

        mHeaderText.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.INVISIBLE);

        // Clicks hand the adapter position to onSearchListItemClicked.
        mSearchListAdapter = new ParticipantSearchListAdapter(new ArrayList<>(), position -> onSearchListItemClicked(position));

        searchList.setAdapter(mSearchListAdapter);

        // Change and insert notifications switch between the result holder and the empty view by
        // item count; zero items shows only the empty view.
        mSearchListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateViews();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                updateViews();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateViews();
            }

            private void updateViews() {
                mSearchHolder.setVisibility(mSearchListAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(mSearchListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        mButtonAddAll.setOnClickListener(view -> {
            // Follows each listed participant not already tracked and asks for a position refresh
            // after each one; the contains check relies on Registration's equals.
            for (Registration p : mSearchListAdapter.getParticipants()) {
                if (!EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants.contains(p)) {
                    EventBus.getDefault().
                            post(new FollowRequestEvent(getActivity(), true, p, new FollowRequest()));
                    EventApp.getApp().getLiveTrackingManager().updateLivePositions(false);
                }
            }

            // Then closes the search, which runs hideSearch through the collapse listener, and
            // redraws the overview list.
            mSearchView.clearFocus();
            MenuItemCompat.collapseActionView(mSearchItem);

            mParticipantListAdapter.notifyDataSetChanged();
        });
    }

    public void showSearchInputField() {
        // Check if the user is logged in.
        if (EventApp.getApp().isLoggedIn()) {
            // Check if the search action is already available.
            if (mSearchItem != null) {
                MenuItemCompat.expandActionView(mSearchItem);
            }
        } else {
            // Show account dialog.
            EventBus.getDefault().postSticky(new HandleLoginEvent(true, false, false));
            showAccountDialog();
        }
    }

    /**
     * Shows the search panel and, while attached, reports the search screen and the button press
     * to analytics.
     */
    private void showSearchListAndMessages() {
        mSearchLayout.setVisibility(View.VISIBLE);

        if (isAdded()) {
            AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_live_tracking_search));
            AnalyticsWrapper.sendButtonPressEvent(getString(nl.sybelix.common.R.string.analytics_button_press_live_tracking_search));
        }
    }

    /**
     * Hides the keyboard and returns to the overview; the search panel becomes INVISIBLE rather
     * than GONE, so it keeps its space in the layout.
     */
    private void hideSearch() {

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

        mOverviewLayout.setVisibility(View.VISIBLE);
        mSearchLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The map fragment is created on each call but attached only while this fragment is added and
     * the activity is not finishing; commitAllowingStateLoss lets the transaction run even after
     * state was saved.
     */
    private void addMap() {
        mMapFragment = new LiveTrackingMapFragment();
        mMapFragment.setMapStatusListener(this);
        if (isAdded() && !getActivity().isFinishing()) {
            getFragmentManager().beginTransaction().disallowAddToBackStack().replace(R.id.live_tracking_map_container, mMapFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public String getActionBarTitle() {
        return getString(nl.sybelix.common.R.string.live_tracking);
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    /**
     * Hides search, follows the chosen registration, collapses the search item, then refreshes
     * positions and results.
     */
    final void onSearchListItemClicked(final int position) {
        hideSearch();

        Registration registration = mSearchListAdapter.getItem(position);
        EventBus.getDefault().post(new FollowRequestEvent(getActivity(), true, registration, new FollowRequest()));

        // Inserting locally shows the row without waiting for the follow request to be handled.
        mParticipantListAdapter.insertRegistration(registration);

        mSearchView.clearFocus();
        MenuItemCompat.collapseActionView(mSearchItem);

        EventApp.getApp().getLiveTrackingManager().updateLivePositions(true);

        tryGetResultsData();
    }

    /**
     * Consumes back only while the search panel is visible; otherwise it returns false and the
     * caller handles it.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mSearchLayout != null && mSearchLayout.getVisibility() == View.VISIBLE) {
            MenuItemCompat.collapseActionView(mSearchItem);

            hideSearch();

            handled = true;
        }
        return handled;
    }

    /**
     * Registers at most once, since a non-null receiver is skipped; the receiver is given this
     * fragment.
     */
    public void startListenConnectivityChange() {
        Activity activity = getActivity();
        if (activity != null && networkChangeReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            networkChangeReceiver = new NetworkChangeReceiver(this);
            activity.registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    public void stopListenConnectivityChange() {
        Activity activity = getActivity();
        if (activity != null && networkChangeReceiver != null) {
            activity.unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
    }

    /**
     * Replaces progress and header with the given reason and hides add all.
     */
    public void showNoResults(String reason) {
        mHeaderNoResults.setText(reason);
        mProgressLayout.setVisibility(View.GONE);
        mHeaderText.setVisibility(View.GONE);
        mHeaderNoResults.setVisibility(View.VISIBLE);
        mButtonAddAll.setVisibility(View.GONE);
    }

    /**
     * The counterpart of showNoResults for the header: progress shows while header text, no-result
     * text and add all are hidden.
     */
    private void showProgress() {
        mProgressLayout.setVisibility(View.VISIBLE);
        mHeaderText.setVisibility(View.GONE);
        mHeaderNoResults.setVisibility(View.GONE);
        mButtonAddAll.setVisibility(View.GONE);
    }

    public void onPause() {
        super.onPause();

        // Forwards the pause to the map fragment directly and then to the live-tracking manager.
        if (mMapFragment != null) {
            mMapFragment.onPause();
        }

        EventApp.getApp().getLiveTrackingManager().onPause();
    }

    /**
     * Finds the participant among tracked ones by chip code, else external id, else bib tag; only
     * the first key that is set is tried, and with several matches the last one wins. A match
     * opens the detail screen; otherwise the activity is asked to follow by external id.
     */
    @Subscribe
    public void onEvent(ParticipantToDisplayEvent participantToDisplayEvent) {
        Registration registration = null;

        if (participantToDisplayEvent.chipCode != null) {
            for (Registration mParticipant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                if (mParticipant.Chipcode != null && mParticipant.Chipcode.equals(participantToDisplayEvent.chipCode)) {
                    registration = mParticipant;
                }
            }
        } else if (participantToDisplayEvent.externalId != null) {
            for (Registration mParticipant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                if (mParticipant.ExternalId.equals(participantToDisplayEvent.externalId)) {
                    registration = mParticipant;
                }
            }
        } else if (StringUtil.isNotNullOrEmpty(participantToDisplayEvent.bibTag)) {
            for (Registration mParticipant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                if (mParticipant.Bibtag.equals(participantToDisplayEvent.bibTag)) {
                    registration = mParticipant;
                }
            }
        }

        if (registration != null) {
            mFragmentListener.replaceFragment(R.id.main_activity_container,
                    ParticipantDetailFragment.newInstance(registration, this));
        } else {
            ((BaseActivity) getActivity()).followParticipantFromExternalId(participantToDisplayEvent.externalId);
        }
    }

    /**
     * Required by the map listener; there is nothing to do when the map is ready.
     */
    public void onMapInitialized() {
    }

    @Subscribe
    public void onEvent(EventRacesModel eventRacesModel) {
        // Races fetched after onCreateView (cold cache) reach the list here.
        getRaceInfo();
        // Rebinds every row so the new race info shows.
        mParticipantListAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(ProgressIndicatorEvent progressIndicatorEvent) {
        // Bus events may arrive when no view exists, so the progress bar is looked up each time.
        final View parentView = getView();
        if (parentView != null) {
            final View progressBar = parentView.findViewById(R.id.live_tracking_overview_progress_bar);
            progressBar.setVisibility(progressIndicatorEvent.isRunning ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Subscribe
    public void handlePositionUpdate(GetPositionResponse getPositionResponse) {
        if (ConfigManager.getInstance().showNativeAppResults() && !ReplayManager.shouldShowReplayData()) {
            //don't update data when we have results to show
            Timber.d("showing resuls data");
        } else {

            // With positions the adapter updates them, without them it just redraws; the map
            // markers are then rebuilt from the adapter's items, so map and list show the same
            // participants.
            if (mParticipantListAdapter != null && getPositionResponse != null && getPositionResponse.LiveRacePositions != null) {
                mParticipantListAdapter.updatePositions(getPositionResponse.LiveRacePositions);
            } else if (mParticipantListAdapter != null) {
                mParticipantListAdapter.notifyDataSetChanged();
            }

            if (mMapFragment != null && mParticipantListAdapter != null) {
                mMapFragment.updateMarkers(mParticipantListAdapter.getItems());
            }
        }
    }


    @Subscribe
    public void onEvent(FindParticipantsResponse findParticipantsResponse) {
        // Searches re-run by NetworkChangeReceiver arrive here.
        if (mSearchLayout.getVisibility() == View.VISIBLE) {
            // Ignored while the search panel is hidden, so a re-run search cannot refill a closed
            // panel.
            mSearchListAdapter.setParticipants(findParticipantsResponse.Registrations);
        }
    }

    @Subscribe
    public void handleError(LiveErrorEvent liveErrorEvent) {
        // Any live error hides add all; offline shows the no-connection text and starts listening
        // for connectivity, while online shows the no-match text.
        mButtonAddAll.setVisibility(View.GONE);

        String reason;

        if (CacheManager.isNetworkAvailable(getContext())) {
            reason = getString(R.string.event_timing_live_tracking_no_search_results);
        } else {
            reason = getString(nl.jalnedex.core.R.string.dialog_no_internet_connection);
            startListenConnectivityChange();
        }

        showNoResults(reason);
    }


    @Subscribe
    public void onEvent(NetworkMessageEvent networkMessageEvent) {

        String message = networkMessageEvent.getMessage();

        // A null message clears the flag and hides the no-connection banner.
        mShowingNetworkMessage = message != null;

        if (mNoConnectionLayout != null && mNoConnectionTextView != null) {
            int visibility = message == null ? View.GONE : View.VISIBLE;

            // hide the other one so they don't stack.
            if (message != null) {
                mStatusMessageLayout.setVisibility(View.GONE);
            }

            mNoConnectionLayout.setVisibility(visibility);
            mNoConnectionTextView.setText(message);
        }

    }

    @Subscribe
    public void onEvent(StatusMessageEvent statusMessageEvent) {
        String message = statusMessageEvent.getMessage();

        // Empty messages are ignored entirely.
        if (StringUtil.isNullOrEmpty(message)) {
            return;
        }

        boolean containsMessage = false;

        // Messages are matched by text: a dismissed one returns early and stays hidden, and an
        // unseen one is stored so a later dismissal can be recorded.
        for (StatusMessageHolder statusMessageViewHolder : EventApp.getApp().getLiveTrackingManager().statusMessagesHolder) {
            if (statusMessageViewHolder.statusMessage.equals(message)) {
                containsMessage = true;
                if (statusMessageViewHolder.hasBeenDismissed) {
                    return;
                }
            }
        }

        if (!containsMessage) {
            StatusMessageHolder holder = new StatusMessageHolder(message);
            EventApp.getApp().getLiveTrackingManager().statusMessagesHolder.add(holder);
        }

        if (mStatusMessageLayout != null) {

            // hide the other one so they don't stack, except if the current visible on is the connection message.
            if (mShowingNetworkMessage) {
                mStatusMessageLayout.setVisibility(View.GONE);
            }

            // message is non-null here, so the banner shows unless the no-connection banner is up;
            // while offline a new status text is stored and set but stays hidden.
            int visibility = message == null || mShowingNetworkMessage ? View.GONE : View.VISIBLE;
            mStatusMessageLayout.setVisibility(visibility);
            mStatusMessageTextView.setText(message);
        }

    }

    // interface implementation SocialShareConfigProvider
    public String getUserName() {
        return EventApp.getApp().getUserName();
    }

    // interface implementation SocialShareConfigProvider

    public String getAppName() {
        return EventApp.getApp().getAppNaam();
    }

    // interface implementation SocialShareConfigProvider
    public Integer getEventId() {
        return EventApp.getApp().getEventId();
    }

    /**
     * Returns the application context rather than the activity, so it is available even while the
     * fragment is detached; system services and adapters here use it.
     */
    @Override
    public Context getContext() {
        return EventApp.getApp().getApplicationContext();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Remove the waiting result.
        HandleLoginEvent event = EventBus.getDefault().removeStickyEvent(HandleLoginEvent.class);

        // Resumes the flow that asked for login: search reopens, track-me retries, and a clicked
        // row shows its participant; the search and track-me retries ask for login again if it was
        // cancelled.
        if (event != null) {
            if (event.isSearching) {
                AnalyticsWrapper.sendEvent("ui_action", "onboarding", EventApp.getApp().isLoggedIn() ? "live_tracking_search_login_completed" : "live_tracking_search_login_cancelled");
                showSearchInputField();
                showSearchListAndMessages();
            } else if (event.showTrackMe) {
                AnalyticsWrapper.sendEvent("ui_action", "onboarding", EventApp.getApp().isLoggedIn() ? "live_tracking_participate_login_completed" : "live_tracking_participate_login_cancelled");
                showTrackMe();
            } else if (event.clickedListItem) {
                onEvent(new ParticipantToDisplayEvent(event.registration.Chipcode,
                        event.registration.ExternalId,
                        event.listPositionClicked));
            }
        }
    }

    private void showResults() {
        mMenuListener.MenuItemSelected(Navigation.MenuItems.EventResults);
    }

    /**
     * A row with results opens the result detail unless replay data is shown. Otherwise a
     * logged-in user sees the participant, and a logged-out user is asked to log in, with the
     * row's position and registration kept in the sticky event.
     */
    @Override
    public void onClickOnParticipant(OverviewItemViewModel model) {
        if (model != null && model.result != null && !ReplayManager.shouldShowReplayData()) {
            mFragmentListener.replaceFragment(R.id.main_activity_container,
                    ParticipantDetailFragment.newResultInstance(model.getRegistration(), model.result, this));
        } else if (model != null && model.getRegistration() != null) {
            if (!EventApp.getApp().isLoggedIn()) {
                EventBus.getDefault().postSticky(new HandleLoginEvent(false, true, false, model.position, model.getRegistration()));
                showAccountDialog();
            } else {
                onEvent(new ParticipantToDisplayEvent(model.getRegistration().Chipcode,
                        model.getRegistration().ExternalId,
                        model.getRegistration().Bibtag,
                        model.position));
            }
        }
    }

    @Override
    public void stoppedFollowing(Registration registration) {
        // remove the registration from the list after a short delay
        final Handler handler = new Handler(Looper.getMainLooper());
        // The 200 ms delay is posted on the main looper, so the adapter change runs on the UI
        // thread.
        handler.postDelayed(() -> {
            if (mParticipantListAdapter != null) {
                mParticipantListAdapter.removeRegistration(registration);
            }
        }, 200);
    }
}
