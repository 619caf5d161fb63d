/*
 * Shows one event's update list (news, FACEBOOK, TWITTER or notifications), chosen by the source
 * id passed to newInstance, and loads it from EventInfoServiceApi for the current event id. The
 * list loads on every onResume with the progress bar shown, while a swipe issues the matching
 * Refresh request instead. Both routes return through one shared callback, which either builds a
 * fresh EventUpdatesAdapter or shows a placeholder text for the source. Pending calls are kept in
 * fields so onStop can cancel them, and the fragment listens on the default EventBus between
 * onStart and onStop so a NotificationEvent can reload the notifications list.
 */
package com.dornevik.eventapp.homescreen.content;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.api.models.EventNewsModel;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.notifications.NotificationEvent;

import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.util.SharedPreferencesHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public class EventUpdatesFragment extends BaseFragment {
    /**
     * Bundle key under which the source survives recreation; the two EXTRA keys carry the
     * newInstance arguments.
     */
    private static final String NEWSSOURCEKEY = "newsSourceKey";
    private static final String EXTRA_VIEW_TYPE = "type";
    private static final String EXTRA_NOTIFS_COUNTER = "counter";

    /**
     * Source ids shared with EventUpdatesAdapter and stored in arguments and saved state; any
     * other value is treated as news when loading.
     */
    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int NEWS = 3;
    public static final int NOTIFICATIONS = 4;

    /**
     * Set from saved state in onCreate, then from the arguments in onCreateView, so the arguments
     * win when both exist; a value given through setNewsSource is likewise replaced when arguments
     * are present.
     */
    protected int mNewsSource = EventUpdatesFragment.NEWS;

    private TextView mPlaceHolderView;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Last list delivered by the callback, kept for onBackPressed.
     */
    private EventNewsModel mEventNotifs;
    /**
     * How many rows at the top of the notifications list are marked as new; 0 when the argument is
     * absent.
     */
    private int mNotifsCounter;

    /**
     * Latest call for each source, kept so onStop can cancel it; a refresh overwrites the same
     * field as the normal load.
     */
    private Call getNewsUpdateCall;
    private Call getEventFacebookUpdatesCall;
    private Call getEventTwitterUpdatesCall;
    private Call getEventNotificationsCall;

    /**
     * One callback serves all four requests. Whatever list arrives last is kept in mEventNotifs,
     * whichever source produced it; onBackPressed stores its size for the notifications list.
     */
    private ApiCallback<EventNewsModel> newsRequestCallback = new ApiCallback<EventNewsModel>() {
        @Override
        public void onSuccess(EventNewsModel newsModel) {
            setProgressIndicator(false);
            mEventNotifs = newsModel;
            showNewsCards(newsModel.Items);
        }

        @Override
        public void onFailure(Throwable error) {
            setProgressIndicator(false);
            setPlaceHolderText();
        }
    };

    /**
     * The counter only affects the notifications layout, where it sets how many top rows are
     * indented.
     */
    public static EventUpdatesFragment newInstance(int viewtype, int notifsCounter) {
        EventUpdatesFragment frag = new EventUpdatesFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_VIEW_TYPE, viewtype);
        args.putInt(EXTRA_NOTIFS_COUNTER, notifsCounter);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so onEvent fires only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Cancels any pending request for every source, not only the current one; a null field
        // means that source was never requested.
        if(getEventFacebookUpdatesCall != null){
            getEventFacebookUpdatesCall.cancel();
        }
        if(getEventTwitterUpdatesCall != null){
            getEventTwitterUpdatesCall.cancel();
        }
        if(getNewsUpdateCall != null){
            getNewsUpdateCall.cancel();
        }
        if (getEventNotificationsCall != null) {
            getEventNotificationsCall.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports the class name as the screen; a swipe refresh reports a screen name for the
        // source as well.
        AnalyticsWrapper.reportStartScreen(this.getClass().getSimpleName());

        if (savedInstanceState != null) {
            mNewsSource = savedInstanceState.getInt(NEWSSOURCEKEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_updates_fragment, container, false);
        Bundle args = getArguments();
        if(args != null){
            // Missing keys read as 0, which matches no source, so news is loaded.
            mNewsSource = args.getInt(EXTRA_VIEW_TYPE);
            mNotifsCounter = args.getInt(EXTRA_NOTIFS_COUNTER, 0);
        }

        mRecyclerView = (RecyclerView) v.findViewById(R.id.newsCardListView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_background_dark,
                nl.sybelix.common.R.color.brand_contrast_main,
                R.color.brand_background_dark);

        // A swipe reports the analytics screen for the source and issues the Refresh variant of
        // its request without raising the progress bar, since SwipeRefreshLayout already shows its
        // own spinner. Notifications have no separate refresh request and repeat the normal one.
        swipeRefreshLayout.setOnRefreshListener(() -> {
                switch (mNewsSource) {
                    case FACEBOOK:
                        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_facebook));
                        refreshNewsUpdatesFacebook();
                        break;
                    case TWITTER:
                        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_twitter));
                        refreshNewsUpdatesTwitter();
                        break;
                    case NEWS:
                        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_updates));
                        refreshNewsUpdates();
                        break;
                    case NOTIFICATIONS:
                        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_notifs));
                        refreshNotifications();
                        break;
                    default:
                        refreshNewsUpdates();
                        break;
                }
        });

        mPlaceHolderView = (TextView) v.findViewById(R.id.event_updates_empty_view);
        mProgressBar = (ProgressBar) v.findViewById(nl.jalnedex.core.R.id.shared_progress_bar);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(NEWSSOURCEKEY, mNewsSource);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen requests the list again; an unknown
        // source loads news.
        switch (mNewsSource) {
            case FACEBOOK:
                getNewsUpdatesFacebook();
                break;
            case TWITTER:
                getNewsUpdatesTwitter();
                break;
            case NEWS:
                getNewsUpdates();
                break;
            case NOTIFICATIONS:
                getNotifications();
                break;
            default:
                getNewsUpdates();
                break;
        }
    }

    /**
     * Drives both indicators together, so the success and failure paths can hide whichever one a
     * load or a swipe started.
     */
    private void setProgressIndicator(boolean isRunning){
        mProgressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);
        mProgressBar.setIndeterminate(isRunning);
        swipeRefreshLayout.setRefreshing(isRunning);
    }

    public void setNewsSource(int newsSource) {
        mNewsSource = newsSource;
    }

    /**
     * A new adapter is built for each result, carrying the current source and notification
     * counter; a null or empty list shows the placeholder instead.
     */
    private void showNewsCards(List<EventNewsModel.EventNewsItem> newsItems) {
        setProgressIndicator(false);
        if ((newsItems != null) && (newsItems.size() != 0)) {
            mPlaceHolderView.setVisibility(View.GONE);
            EventUpdatesAdapter adapter = new EventUpdatesAdapter((BaseActivity) getActivity(), newsItems, mNewsSource, mNotifsCounter);
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(adapter);
            }
        }
        else {
            setPlaceHolderText();
        }
    }

    /**
     * Shows the progress bar first, then stores the returned call so it can be cancelled.
     */
    private void getNewsUpdates() {
        setProgressIndicator(true);

        getNewsUpdateCall = EventInfoServiceApi.GetEventNewsUpdates(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void getNewsUpdatesFacebook() {
        setProgressIndicator(true);

        getEventFacebookUpdatesCall = EventInfoServiceApi.GetEventFacebookUpdates(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void getNewsUpdatesTwitter() {
        setProgressIndicator(true);

        getEventTwitterUpdatesCall = EventInfoServiceApi.GetEventTwitterUpdates(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void getNotifications() {
        setProgressIndicator(true);

        getEventNotificationsCall = EventInfoServiceApi.getEventNotifications(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    /**
     * The refresh methods leave the indicator to the swipe and reuse the call fields of their load
     * counterparts.
     */
    private void refreshNewsUpdates() {
        getNewsUpdateCall = EventInfoServiceApi.RefreshEventNewsUpdates(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdatesFacebook() {
        getEventFacebookUpdatesCall = EventInfoServiceApi.RefreshEventFacebookUpdates(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void refreshNewsUpdatesTwitter() {
        getEventTwitterUpdatesCall = EventInfoServiceApi.RefreshEventTwitterUpdates(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void refreshNotifications() {
        getEventNotificationsCall = EventInfoServiceApi.getEventNotifications(EventApp.getApp().getEventId(), newsRequestCallback);
    }

    private void setPlaceHolderText() {
        // getString needs an attached activity, so a result arriving after the fragment detaches
        // leaves the view untouched.
        if (this.getActivity() != null) {
            mPlaceHolderView.setVisibility(View.VISIBLE);
            switch (mNewsSource) {
                case FACEBOOK:
                    mPlaceHolderView.setText(getString(R.string.event_news_facebook_no_updates));
                    break;
                case TWITTER:
                    mPlaceHolderView.setText(getString(R.string.event_news_twitter_no_updates));
                    break;
                case NEWS:
                    mPlaceHolderView.setText(getString(R.string.event_news_news_no_updates));
                    break;
                case NOTIFICATIONS:
                    mPlaceHolderView.setText(getString(R.string.no_notifications));
                    break;
                default:
                    // An unknown source gets no text; the news list is requested instead.
                    getNewsUpdates();
                    break;
            }
        }
    }

    /**
     * A NotificationEvent reloads the list when this fragment shows the notifications.
     */
    @Subscribe
    public void onEvent(NotificationEvent event) {
        // Other sources ignore the event.
        if (mNewsSource == NOTIFICATIONS) {
            refreshNotifications();
        }
    }

    @Override
    public Toolbar getToolbar() {
        View view = getView();
        // Null before the view exists or after it is destroyed.
        return view != null ? (Toolbar) view.findViewById(R.id.shared_toolbar) : null;
    }

    @Override
    public String getActionBarTitle() {
        // An unknown source yields an empty title.
        String title = "";
        switch (mNewsSource) {
            case FACEBOOK:
                title = getString(nl.sybelix.common.R.string.facebook);
                break;
            case TWITTER:
                title = getString(nl.sybelix.common.R.string.twitter);
                break;
            case NEWS:
                title = getString(nl.sybelix.common.R.string.latest_updates);
                break;
            case NOTIFICATIONS:
                title = getString(R.string.notifs_title);
                break;
        }
        return title;
    }

    @Override
    public int getActionBarConfig() {
        return mNewsSource == EventUpdatesFragment.NOTIFICATIONS ? 0 : 2;
    }

    /**
     * On the notifications list, saves the size of the last loaded list as the notification
     * count. Pops the back stack, and returns true to mark back as handled.
     */
    public boolean onBackPressed() {
        if(mNewsSource == NOTIFICATIONS && mEventNotifs != null && mEventNotifs.Items != null){
            SharedPreferencesHelper.setNotificationsCount(getContext(), mEventNotifs.Items.size());
        }
        // Expects the fragment to be attached; the back stack is popped whatever the source.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }
}
