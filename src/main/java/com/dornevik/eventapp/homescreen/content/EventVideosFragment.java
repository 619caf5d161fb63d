/*
 * Loads the current event's video list from the event info service and shows it in the inherited
 * recycler view, with pull-to-refresh. onViewCreated shows the progress indicator, sets the
 * empty-state text, starts the first fetch and links the swipe gesture to a refresh fetch. Both
 * fetches report to the one shared callback, which builds a new adapter from each successful
 * result. Pending requests are cancelled in onStop. The callback checks getActivity() before
 * touching views, because a response can arrive after the fragment is detached.
 */
package com.dornevik.eventapp.homescreen.content;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.config.ConfigManager;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;

public class EventVideosFragment extends EventMediaFragment {

    /**
     * Handles of the in-flight requests, kept only so onStop can cancel them; each new request
     * overwrites its handle.
     */
    private Call getEventVideoCall;
    private Call refreshEventVideoCall;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsWrapper.reportStartScreen(getString(nl.sybelix.common.R.string.analytics_screen_event_videos));
        super.setProgressIndicator(true);
        mEmptyView.setText(getString(nl.jalnedex.projectx.events.R.string.event_videos_no_videos));

        getVideos();
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshVideos();
                    }
                });
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.event_videos);
    }

    @Override
    public int getActionBarConfig() {
        return 2;
    }

    public void getVideos() {
        // The event id is read from the configuration on every call, and the result goes to the
        // same callback as a refresh.
        getEventVideoCall = EventInfoServiceApi.GetEventVideos(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, callback);
    }

    public void refreshVideos() {
        refreshEventVideoCall = EventInfoServiceApi.RefreshEventVideos(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, callback);
    }

    @Override
    public void onStop(){
        super.onStop();
        // A handle stays null until its request has been started, for example when no swipe
        // refresh has happened.
        if(getEventVideoCall != null)
            getEventVideoCall.cancel();
        if(refreshEventVideoCall != null)
            refreshEventVideoCall.cancel();
    }


    /**
     * Shared by the initial load and the refresh, so whichever response arrives last sets the list
     * shown.
     */
    ApiCallback<EventMediaModel> callback = new ApiCallback<EventMediaModel>() {
        @Override
        public void onSuccess(EventMediaModel model) {
            Activity activity = getActivity();
            if (activity != null) {
                setProgressIndicator(false);

                if (model != null) {
                    mResult = model;

                    // An argument of true selects the empty state, for example when the result has
                    // 0 items.
                    setListVisibility(mResult.Items.size() == 0);

                    final EventMediaAdapter eventPhotoAdapter = new EventMediaAdapter(mResult, true, EventVideosFragment.this);
                    // Re-checks emptiness whenever the adapter reports a full data change, not
                    // only when the list is first set.
                    eventPhotoAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            // Aka the list gets cleared
                            setListVisibility(eventPhotoAdapter.getItemCount() == 0);
                        }
                    });

                    mRecyclerView.setAdapter(eventPhotoAdapter);
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Failures are logged. The progress indicator is hidden and, without a loaded result,
            // the empty state is shown.
            if(t != null)
                Log.e("EventVideos", String.valueOf(t.getMessage()));
            if (getActivity() != null) {
                setProgressIndicator(false);
                if (mResult == null)
                    setListVisibility(true);
            }
        }


    };

}
