/*
 * Photo variant of the media grid. When the view is created it shows the spinner, sets the empty
 * text and requests the event's photos; a pull gesture requests a refresh. Both requests share one
 * callback, which builds a new adapter over each result, so a refresh replaces the grid's
 * contents. The two pending calls are kept so onStop can cancel them.
 */
package com.dornevik.eventapp.homescreen.content;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.config.ConfigManager;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.api.ApiCallback;

import retrofit2.Call;

public class EventPhotosFragment extends EventMediaFragment
{
    /**
     * Handles to the pending load and refresh calls; each new request overwrites its handle, and
     * onStop uses them to cancel.
     */
    private Call getEventPhotosCall;
    private Call refreshEventPhotosCall;

    public EventPhotosFragment()
    {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        AnalyticsWrapper.reportStartScreen(getString(R.string.analytics_screen_event_photos));
        setProgressIndicator(true);
        mEmptyView.setText(EventApp.getApp().getString(nl.jalnedex.projectx.events.R.string.event_photos_no_photos));
        getPhotos();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshPhotos();
            }
        });
    }

    public void getPhotos()
    {
        // Both requests use the configured event id, so the event configuration must already be
        // loaded.
        getEventPhotosCall = EventInfoServiceApi.GetEventPhotos(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, callback);
    }

    public void refreshPhotos()
    {
        refreshEventPhotosCall = EventInfoServiceApi.RefreshEventPhotos(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id, callback);
    }

    @Override
    public String getActionBarTitle()
    {
        return getString(R.string.event_photos);
    }

    @Override
    public int getActionBarConfig()
    {
        return 2;
    }

    /**
     * Shared by load and refresh. On success, while the fragment is still attached, it stores the
     * result, sets the empty state from the item count and installs a fresh adapter.
     */
    public ApiCallback<EventMediaModel> callback = new ApiCallback<EventMediaModel>()
    {
        @Override
        public void onSuccess(EventMediaModel eventMedia)
        {
            setProgressIndicator(false);

            Activity activity = getActivity();

            if (activity != null)
            {
                mResult = eventMedia;
                // Items must be non-null; an empty list, for example, shows the no-photos label
                // instead of the grid.
                setListVisibility(mResult.Items.size() == 0);

                // false means photo cells never show the video overlay.
                final EventMediaAdapter eventMediaAdapter = new EventMediaAdapter(mResult, false, EventPhotosFragment.this);
                // The observer reapplies the empty state whenever the adapter reports a full data
                // change.
                eventMediaAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
                {
                    @Override
                    public void onChanged()
                    {
                        super.onChanged();
                        setListVisibility(eventMediaAdapter.getItemCount() == 0);
                    }
                });

                mRecyclerView.setAdapter(eventMediaAdapter);
            }
        }
        @Override
        public void onFailure(Throwable error)
        {
            setProgressIndicator(false);

            if (getActivity() != null)
            {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed refresh keeps earlier results on screen; the empty label appears only
                // when nothing has loaded yet.
                if (mResult == null)
                {
                    setListVisibility(true);
                }
            }

            if(error != null)
            {
                // Log rejects a null message, so errors without one are logged as "null"
                Log.e("PhotosFragment", String.valueOf(error.getMessage()));
            }
        }
    };

    /**
     * Cancels any request still in flight when the screen stops; a call that already finished is
     * not affected.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(getEventPhotosCall != null)
        {
            getEventPhotosCall.cancel();
        }

        if(refreshEventPhotosCall != null)
        {
            refreshEventPhotosCall.cancel();
        }
    }
}
