/*
 * Builds the landing screen of a multi-event app from the parent configuration's sub-events.
 * onCreate splits them into a featured event, upcoming, past and undated groups. It feeds those
 * groups to a promoted list, an "other upcoming" list, a past list and two search lists. The
 * mShowingUpcoming flag picks the upcoming or past section, and every layout change goes through
 * updateViewsVisibility. Search and sort handlers are wired in onCreateOptionsMenu and use the
 * search adapters built in onCreate. Location callbacks keep mLastKnownLatLng current for the
 * near-me sort, and picking an event stores its id and restarts the main task.
 */
package com.dornevik.eventapp.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.notifications.EventNotificationWrapper;
import com.dornevik.eventapp.ui.adapters.multievent.BottomMultiEventAdapter;
import com.dornevik.eventapp.ui.adapters.multievent.MultiEventAdapter;
import com.dornevik.eventapp.ui.adapters.multievent.PromotedEventAdapter;
import com.dornevik.eventapp.util.MultiEventSettingsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;

import org.joda.time.DateTime;

/**
 * Receives event taps from the list adapters through onEventSelected and position fixes through
 * the location listener callbacks.
 */
public class MultiEventActivity extends BaseActivity implements MultiEventAdapter.MultiEventAdapterListener, LocationUpdateListener {
    /**
     * Bundle key that carries mShowingUpcoming across recreation; written in onSaveInstanceState
     * and read back in onCreate.
     */
    public static final String SHOWING_UPCOMING = "showingUpcoming";

    /**
     * List of past events, bound by ButterKnife after setContentView; updateViewsVisibility also
     * reads its item count to decide whether the previous-events toggle may appear.
     */
    @BindView(R.id.recycler_view_passed)
    RecyclerView mRecyclerViewBottomEvents;

    /**
     * Search results drawn from the events shown on the main screen: upcoming plus undated, or
     * past plus undated when nothing is upcoming.
     */
    private MultiEventAdapter mAdapterSearchTop;
    /**
     * Search results for past events; only filled when upcoming events exist, otherwise it stays
     * empty and its section hides while searching.
     */
    private MultiEventAdapter mAdapterSearchBottom;
    /**
     * True shows the upcoming section and false shows the past section; the toggle button, the
     * home arrow and onBackPressed flip it, and onCreate can force it back to true.
     */
    private boolean mShowingUpcoming = true;

    private SearchView mSearchView;
    private TextView mSortDate;
    private TextView mSortName;
    private TextView mSortLocation;
    private TextView mSortNearMe;

    /**
     * Null until a position is known, and while it is null the near-me sort does nothing; it is
     * only assigned through setLastKnownLatLng.
     */
    private LatLng mLastKnownLatLng;

    @OnClick(R.id.button_find_more_events)
    public void onFindMoreEventsClick() {
        String url = ConfigManager.getInstance().getEventConfigurationModel().Configuration.getEventInfoUrl();
        // URLs containing "external" go to whatever app handles ACTION_VIEW, and every other URL
        // opens in the in-app BrowserActivity.
        if (url.contains("external")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else {
            BrowserActivity.start(this, "", url, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so the rest of onCreate still runs for a
        // non-multi-event configuration.
        if (!ConfigManager.getInstance().getParentModel().Configuration.IsMultiEventApp) {
            finish();
        }

        if (savedInstanceState != null) {
            // The restored value can still be overridden further down when only one of the
            // upcoming and past groups has events.
            mShowingUpcoming = savedInstanceState.getBoolean(SHOWING_UPCOMING);
        }

        setContentView(R.layout.multi_event_activity);
        ButterKnife.bind(this);

        // Seeds the position saved on an earlier run so near-me sorting works before a fresh fix
        // arrives; a null from settings is ignored.
        setLastKnownLatLng(EventApp.getApp().getLatLngFromSettings());

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_multi_event_landing));

        RecyclerView recyclerViewPromoted = (RecyclerView) findViewById(R.id.recycler_view_top);
        RecyclerView recyclerViewTopEvents = (RecyclerView) findViewById(R.id.recycler_view_bottom);
        RecyclerView recyclerViewSearchTop = (RecyclerView) findViewById(R.id.recycler_view_search_top);
        RecyclerView recyclerViewSearchBottom = (RecyclerView) findViewById(R.id.recycler_view_search_bottom);

        // Prepare the data
        final EventConfigurationModel parentModel = ConfigManager.getInstance().getParentModel();
        // The sub-events are copied into a new list so that the grouping and sorting below leave
        // the configuration's own list alone.
        List<EventConfigurationModel> allEvents = new ArrayList<>(parentModel.SubEvents);
        Integer featuredEventId = parentModel.Configuration.SeriesFeaturedEventId;
        EventConfigurationModel featuredEvent = null;
        final DateTime now = DateTime.now();
        // An event counts as past only once its date is more than five days behind now, so an
        // event from three days ago still sits in the upcoming group.
        DateTime fiveDaysAgo = now.minusDays(5);

        List<EventConfigurationModel> eventsWithoutDate = new ArrayList<>();
        final List<EventConfigurationModel> eventsInThePast = new ArrayList<>();
        final List<EventConfigurationModel> eventsInTheFuture = new ArrayList<>();
        for (EventConfigurationModel event : allEvents) {
            // The featured event is matched by id and kept out of every date group, so it appears
            // only in the promoted slot added below.
            if (featuredEventId != null && event.Configuration.Id == featuredEventId){
                featuredEvent = event;
            } else if (event.Configuration.EventDateUtc != null && new DateTime(event.Configuration.EventDateUtc).getYear() != 2099) {
                if (fiveDaysAgo.isAfter(event.Configuration.EventDateUtc.getTime())) {
                    eventsInThePast.add(event);
                } else {
                    eventsInTheFuture.add(event);
                }
            } else {
                eventsWithoutDate.add(event);
            }
        }
        // Upcoming events run soonest first; null dates compare as equal, although the grouping
        // above has already removed them.
        Collections.sort(eventsInTheFuture, (t1, t2) -> {
            int result = 0;
            if (t1.Configuration.EventDateUtc != null && t2.Configuration.EventDateUtc != null) {
                long t1TimeInMillis = t1.Configuration.EventDateUtc.getTime();
                long t2TimeInMillis = t2.Configuration.EventDateUtc.getTime();
                if (t1TimeInMillis < t2TimeInMillis) {
                    result = -1;
                } else if (t2TimeInMillis < t1TimeInMillis) {
                    result = 1;
                }
            }
            return result;
        });
        // Past events are first sorted newest first; eventsShown copies them in this order when
        // nothing is upcoming.
        Collections.sort(eventsInThePast, (t1, t2) -> {
            int result = 0;
            if (t1.Configuration.EventDateUtc != null && t2.Configuration.EventDateUtc != null) {
                long t1TimeInMillis = t1.Configuration.EventDateUtc.getTime();
                long t2TimeInMillis = t2.Configuration.EventDateUtc.getTime();
                if (t1TimeInMillis < t2TimeInMillis) {
                    result = 1;
                } else if (t2TimeInMillis < t1TimeInMillis) {
                    result = -1;
                }
            }
            return result;
        });

        List<EventConfigurationModel> eventsShown = new ArrayList<>();
        List<EventConfigurationModel> currentEvents = new ArrayList<>();
        List<EventConfigurationModel> searchTopList = new ArrayList<>();
        List<EventConfigurationModel> searchBottomList = new ArrayList<>();
        // Upcoming mode is chosen whenever at least one future event exists, which changes which
        // groups fill the promoted and search lists.
        Boolean showingUpcomingEvents = !eventsInTheFuture.isEmpty();
        if (showingUpcomingEvents) {
            eventsShown.addAll(eventsInTheFuture);
            eventsShown.addAll(eventsWithoutDate);
            searchTopList.addAll(eventsShown);
            // After this reverse the past list runs oldest first, e.g. days 10 and 1 become 1 then
            // 10, and the same list object also feeds the past-events adapter.
            Collections.reverse(eventsInThePast);
            searchBottomList.addAll(eventsInThePast);
        } else {
            eventsShown.addAll(eventsInThePast);
            eventsShown.addAll(eventsWithoutDate);
            // The reverse comes after eventsShown was filled, so the promoted list keeps the
            // newest past events while the search list and the past list run oldest first.
            Collections.reverse(eventsInThePast);
            searchTopList.addAll(eventsInThePast);
            searchTopList.addAll(eventsWithoutDate);
        }

        List<EventConfigurationModel> events = new ArrayList<>();
        List<EventConfigurationModel> otherUpcomingEvents = new ArrayList<>();
        // With no configured count, three events are promoted.
        Integer numberPromotedEvents = parentModel.Configuration.SeriesNumberPromotedEvents;
        if (numberPromotedEvents == null) {
            numberPromotedEvents = 3;
        }

        // The featured event takes the first promoted slot and uses up one of the count, e.g. a
        // count of 3 gives the featured event plus the first 2 of eventsShown; max keeps a count
        // of 0 from going negative.
        if(featuredEvent != null){
            events.add(0, featuredEvent);
            numberPromotedEvents = Math.max(numberPromotedEvents - 1, 0);
        }
        int numberPromoted = Math.min(eventsShown.size(), numberPromotedEvents);
        // Events beyond the promoted count go to the "other upcoming" list only in upcoming mode;
        // in past mode they are left out here and appear only in the past list.
        for (int i = 0; i < eventsShown.size(); i++){
            if(i < numberPromoted){
                events.add(eventsShown.get(i));
            } else if (showingUpcomingEvents) {
                otherUpcomingEvents.add(eventsShown.get(i));
            }
        }

        // The heading is hidden when there are no further upcoming events, which is always the
        // case in past mode.
        if (otherUpcomingEvents.isEmpty()){
            View upcomingTitle = findViewById(R.id.other_upcoming_events);
            upcomingTitle.setVisibility(View.GONE);
        }

        // Promoted events use their own adapter and layout manager, and the other four lists share
        // the bottom-list style.
        MultiEventAdapter adapterTop = new PromotedEventAdapter(events, this);
        MultiEventAdapter adapterUpcoming = new BottomMultiEventAdapter(otherUpcomingEvents, this);
        MultiEventAdapter adapterBottom = new BottomMultiEventAdapter(eventsInThePast, this);
        mAdapterSearchTop = new BottomMultiEventAdapter(searchTopList, this);
        mAdapterSearchBottom = new BottomMultiEventAdapter(searchBottomList, this);

        recyclerViewPromoted.setAdapter(adapterTop);
        recyclerViewTopEvents.setAdapter(adapterUpcoming);
        recyclerViewSearchTop.setAdapter(mAdapterSearchTop);
        recyclerViewSearchBottom.setAdapter(mAdapterSearchBottom);
        mRecyclerViewBottomEvents.setAdapter(adapterBottom);

        recyclerViewPromoted.setLayoutManager(new PromotedEventAdapter.LayoutManager(this));
        recyclerViewTopEvents.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));
        recyclerViewSearchTop.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));
        recyclerViewSearchBottom.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));
        mRecyclerViewBottomEvents.setLayoutManager(new BottomMultiEventAdapter.LayoutManager(this));

        DividerItemDecoration decoration = new DividerItemDecoration(recyclerViewTopEvents.getContext(), LinearLayoutManager.VERTICAL);
        recyclerViewTopEvents.addItemDecoration(decoration);
        recyclerViewSearchTop.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerViewSearchBottom.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        mRecyclerViewBottomEvents.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        recyclerViewTopEvents.setNestedScrollingEnabled(false);

        final TextView showPreviousEvents = (TextView) findViewById(R.id.button_previous_events);
        // The toggle only makes sense when both upcoming and past events exist; otherwise it is
        // hidden and the mode is forced to upcoming, overriding any restored value.
        if (eventsInTheFuture.isEmpty() || eventsInThePast.isEmpty()) {
            showPreviousEvents.setVisibility(View.GONE);
            mShowingUpcoming = true;
        }
        // Each tap flips between the upcoming and past sections and redraws them outside search
        // mode.
        showPreviousEvents.setOnClickListener(v -> {
            mShowingUpcoming = !mShowingUpcoming;
            updateViewsVisibility(false);
        });
        updateViewsVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Location listening restarts on every resume and is stopped in onStop; the callbacks
        // below stop it again after the first fix.
        EventApp.getApp().startGpsTracking(this);
        EventApp.getApp().getLocationManager().init(this);
        EventApp.getApp().getLocationManager().tryStartListening(this);

        // The up arrow shows while the past section is open or the search view is expanded,
        // matching the cases onOptionsItemSelected handles.
        updateBackArrowVisibility(!mShowingUpcoming || (mSearchView != null && !mSearchView.isIconified()));

        // Force refresh of config model
        ConfigManager.getInstance().forceApiCallToRefreshConfigCache();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventApp.getApp().getLocationManager().stopListening();
    }

    private void updateBackArrowVisibility(boolean showBackArrow) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showBackArrow);
        }
    }

    /**
     * Central switch for the screen's two layouts, called at creation, on toggle, on search open,
     * close and filtering, and from the home arrow.
     */
    private void updateViewsVisibility(boolean isSearching) {
        if (isSearching) {
            findViewById(R.id.upcoming_events).setVisibility(View.GONE);
            findViewById(R.id.passed_events).setVisibility(View.GONE);
            // Each search section shows only while its adapter holds items, so after filtering the
            // empty view appears only when both are empty.
            findViewById(R.id.search_top).setVisibility(mAdapterSearchTop.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            findViewById(R.id.search_bottom).setVisibility(mAdapterSearchBottom.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            findViewById(R.id.button_previous_events).setVisibility(View.GONE);
            findViewById(R.id.button_find_more_events).setVisibility(View.GONE);
            findViewById(R.id.multi_event_sort_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_view).setVisibility((mAdapterSearchBottom.getItemCount() == 0 && mAdapterSearchTop.getItemCount() == 0) ? View.VISIBLE : View.GONE);
        } else {
            findViewById(R.id.upcoming_events).setVisibility(mShowingUpcoming ? View.VISIBLE : View.GONE);
            findViewById(R.id.passed_events).setVisibility(mShowingUpcoming ? View.GONE : View.VISIBLE);
            TextView previousEventsButton = (TextView) findViewById(R.id.button_previous_events);
            previousEventsButton.setText(getString(mShowingUpcoming ? R.string.show_previous_events : R.string.show_upcoming_events));
            // In upcoming mode the toggle appears only when the past list has items; in past mode
            // it is hidden, and the up arrow or back key is the way back.
            findViewById(R.id.button_previous_events).setVisibility((mShowingUpcoming && mRecyclerViewBottomEvents.getAdapter().getItemCount() != 0) ? View.VISIBLE : View.GONE);
            findViewById(R.id.search_bottom).setVisibility(View.GONE);
            findViewById(R.id.search_top).setVisibility(View.GONE);
            findViewById(R.id.button_find_more_events).setVisibility(View.VISIBLE);
            findViewById(R.id.multi_event_sort_layout).setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            String eventInfoUrl = ConfigManager.getInstance().getEventConfigurationModel().Configuration.getEventInfoUrl();
            // This overrides the VISIBLE set a few lines up, so the find-more button depends only
            // on whether an info URL is configured.
            findViewById(R.id.button_find_more_events).setVisibility(eventInfoUrl != null ? View.VISIBLE : View.GONE);
        }

        // Searching or viewing past events shows the up arrow.
        updateBackArrowVisibility(isSearching || !mShowingUpcoming);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOWING_UPCOMING, mShowingUpcoming);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_event_actions, menu);
        final MenuItem item = menu.findItem(R.id.multi_event_action_search);
        // mSearchView stays null until the menu is built, which is why onResume and
        // onOptionsItemSelected check it first.
        mSearchView = (SearchView) MenuItemCompat.getActionView(item);

        // Expanding the search view switches straight to the search layout before any text is
        // typed.
        mSearchView.setOnSearchClickListener(v -> updateViewsVisibility(true));

        // Returning false lets the SearchView collapse itself after the normal layout is restored.
        mSearchView.setOnCloseListener(() -> {
            updateViewsVisibility(false);
            return false;
        });

        // Both typing and submitting filter the lists live; returning false leaves the
        // SearchView's default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return false;
            }
        });

        // The sort views are looked up here, so setAllSortingButtonsToDefault and the sort
        // handlers need the menu to have been created first.
        mSortDate = (TextView)findViewById(R.id.multi_event_text_date);
        mSortName = (TextView)findViewById(R.id.multi_event_text_name);
        mSortLocation = (TextView)findViewById(R.id.multi_event_text_location);
        mSortNearMe = (TextView)findViewById(R.id.multi_event_text_nearme);

        mSortDate.setOnClickListener(v -> {
            setAllSortingButtonsToDefault();
            // The tapped button gets the solid badge after all four were reset to the transparent
            // one.
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));
            // Both search lists sort ascending by event date, events without a date last.
            Comparator<EventConfigurationModel> byDate = (lhs, rhs) -> (lhs.Configuration.EventDateUtc == null ? (rhs.Configuration.EventDateUtc == null ? 0 : 1) : rhs.Configuration.EventDateUtc == null ? -1 : lhs.Configuration.EventDateUtc.compareTo(rhs.Configuration.EventDateUtc));
            mAdapterSearchTop.fixedSort(byDate);
            mAdapterSearchBottom.fixedSort(byDate);
        });

        mSortName.setOnClickListener(v -> {
            setAllSortingButtonsToDefault();
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));
            // Names compare ignoring case, while the city sort below compares case-sensitively.
            mAdapterSearchBottom.fixedSort((lhs, rhs) -> (lhs.Configuration.Name.compareToIgnoreCase(rhs.Configuration.Name)));
            mAdapterSearchTop.fixedSort((lhs, rhs) -> (lhs.Configuration.Name.compareToIgnoreCase(rhs.Configuration.Name)));
        });

        mSortLocation.setOnClickListener(v -> {
            setAllSortingButtonsToDefault();
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));
            mAdapterSearchBottom.fixedSort((lhs, rhs) -> (lhs.Configuration.City.compareTo(rhs.Configuration.City)));
            mAdapterSearchTop.fixedSort((lhs, rhs) -> (lhs.Configuration.City.compareTo(rhs.Configuration.City)));
        });

        mSortNearMe.setOnClickListener(v -> sortNearMe());

        return true;
    }

    /**
     * Resets all four sort buttons to the transparent badge; each caller then highlights the one
     * it chose.
     */
    private void setAllSortingButtonsToDefault(){
        mSortDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
        mSortName.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
        mSortLocation.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
        mSortNearMe.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white_transparant));
    }

    /**
     * Refreshes the position from the GPS provider when it is enabled, otherwise from the network
     * provider, then sorts both search lists by distance.
     */
    private void sortNearMe() {
        setAllSortingButtonsToDefault();

        LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location loc = EventApp.getApp().getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A provider with no last fix leaves the earlier position in place, including one
            // restored from settings.
            if(loc != null){
                setLastKnownLatLng(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
        } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Location loc = EventApp.getApp().getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(loc != null){
                setLastKnownLatLng(new LatLng(loc.getLatitude(), loc.getLongitude()));
            }
        }

        // The button is highlighted even when no position is known and no sort happens.
        mSortNearMe.setBackgroundDrawable(getResources().getDrawable(R.drawable.expandable_badge_circle_white));

        // Sort on distance
        if(mLastKnownLatLng != null) {
            // The reference coordinate is rebuilt on every comparison and always uses the current
            // value of mLastKnownLatLng.
            mAdapterSearchBottom.fixedSort((lhs, rhs) -> {
                Coordinate lastCoord = new Coordinate(mLastKnownLatLng.latitude, mLastKnownLatLng.longitude);

                Float lhsDistance = CoordinateUtil.distance(lastCoord, new Coordinate(lhs.Configuration.Latitude, lhs.Configuration.Longitude));
                Float rhsDistance = CoordinateUtil.distance(lastCoord, new Coordinate(rhs.Configuration.Latitude, rhs.Configuration.Longitude));
                // Ascending distance, so the nearest event comes first.
                return lhsDistance.compareTo(rhsDistance);
            });

            mAdapterSearchTop.fixedSort((lhs, rhs) -> {
                Coordinate lastCoord = new Coordinate(mLastKnownLatLng.latitude, mLastKnownLatLng.longitude);

                Float lhsDistance = CoordinateUtil.distance(lastCoord, new Coordinate(lhs.Configuration.Latitude, lhs.Configuration.Longitude));
                Float rhsDistance = CoordinateUtil.distance(lastCoord, new Coordinate(rhs.Configuration.Latitude, rhs.Configuration.Longitude));
                return lhsDistance.compareTo(rhsDistance);
            });
        }
    }

    /**
     * Filters both search adapters with the same text and then refreshes the section and
     * empty-view visibility from their new counts.
     */
    private void filter(String text) {
        mAdapterSearchBottom.filter(text);
        mAdapterSearchTop.filter(text);
        updateViewsVisibility(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home arrow first collapses an open search, then returns from past to upcoming, and
        // only otherwise leaves the screen.
        if (item.getItemId() == android.R.id.home) {
            if (mSearchView != null && !mSearchView.isIconified()) {
                mSearchView.setIconified(true);
            } else if (!mShowingUpcoming) {
                mShowingUpcoming = true;
                updateViewsVisibility(false);
            } else {
                onBackPressed();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onEventSelected(EventConfigurationModel eventConfigurationModel) {
        int eventId = eventConfigurationModel.Configuration.Id;
        MultiEventSettingsHelper.setCurrentMultiEventId(this, eventId);
        EventApp.getApp().getLiveTrackingManager().resetFollowingRegistrations();
        EventRacesHelper.reset();
        new EventNotificationWrapper(EventApp.getApp()).setupNotifications();
        Intent intentRestart = new Intent(this, MainActivity.class);
        ComponentName componentName = intentRestart.getComponent();
        // makeRestartActivityTask builds an intent that clears the existing task and starts
        // MainActivity as its new root.
        final Intent intent = Intent.makeRestartActivityTask(componentName);
        startActivity(intent);
        finish();
        // Replaces the default transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onSignalReceived(Location location) {
        // A single position is enough, so listening stops after the first fix.
        setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        EventApp.getApp().getLocationManager().stopListening();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Same one-shot handling as onSignalReceived: store the position and stop listening.
        setLastKnownLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        EventApp.getApp().getLocationManager().stopListening();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Null positions are ignored so a known position is never cleared; each accepted one is also
     * saved to settings, where onCreate reads it on the next launch.
     */
    private void setLastKnownLatLng(LatLng latLng) {
        if(latLng != null){
            mLastKnownLatLng = latLng;
            EventApp.getApp().saveLatLngToSettings(latLng);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mShowingUpcoming) {
            // In the past section, back triggers the toggle's click handler, which flips to
            // upcoming and redraws the layout.
            findViewById(R.id.button_previous_events).performClick();
        } else {
            super.onBackPressed();
        }
    }
}
