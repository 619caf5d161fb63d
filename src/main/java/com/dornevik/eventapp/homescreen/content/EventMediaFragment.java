/*
 * Base screen for media lists: it inflates a two-column grid with an empty-state label, a progress
 * bar and a pull-to-refresh container, and leaves loading to subclasses. Subclasses fill
 * mRecyclerView and call setProgressIndicator and setListVisibility as results arrive. As the
 * adapter's listener, it opens tapped items. A link containing "youtube" opens an external viewer
 * for the item's ExternalId; any other link opens an in-app browser fragment in the main
 * container.
 */
package com.dornevik.eventapp.homescreen.content;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.fragments.BaseFragment;
import com.dornevik.eventapp.fragments.BrowserFragment;

import nl.jalnedex.projectx.events.R;

public abstract class EventMediaFragment extends BaseFragment implements EventMediaAdapter.EventMediaAdapterListener
{
    protected RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    protected TextView mEmptyView;
    protected EventMediaModel mResult;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.event_media_fragment, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.event_media_recycler_view);
        // With nested scrolling off, the grid does not share its scroll gestures with an enclosing
        // scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),  2));
        // Tells RecyclerView that item changes never alter its own size, which spares it extra
        // layout passes.
        mRecyclerView.setHasFixedSize(true);
        mEmptyView = (TextView) v.findViewById(R.id.event_media_grid_empty_view);
        mProgressBar = (ProgressBar) v.findViewById(nl.jalnedex.core.R.id.shared_progress_bar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.brand_background_dark, nl.sybelix.common.R.color.brand_contrast_main, R.color.brand_background_dark);

        return v;
    }

    /**
     * Sends ACTION_VIEW for a watch address built from the id, and the system picks the app that
     * handles it.
     */
    public void playVideo(String videoId)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
    }


    /**
     * Drives both indicators together, and the indeterminate flag follows the same value, so the
     * bar animates only while shown.
     */
    public void setProgressIndicator(boolean running)
    {
        mProgressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        mSwipeRefreshLayout.setRefreshing(running);
        mProgressBar.setIndeterminate(running);
    }

    /**
     * true shows the empty label in place of the grid; false shows the grid and hides the label.
     */
    protected void setListVisibility(boolean empty)
    {
        if (empty)
        {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public Toolbar getToolbar()
    {
        // getView is null before onCreateView returns and after the view is destroyed, so no
        // toolbar is returned at those times.
        View contentView = getView();

        if(contentView != null)
        {
            return (Toolbar) contentView.findViewById(R.id.shared_toolbar);
        }

        return null;
    }

    @Override
    public void onItemClicked(EventMediaModel.EventMediaItem mediaItem)
    {
        if(mediaItem != null)
        {
            // LinkUrl must be non-null here. A matching link plays by ExternalId, not by the link
            // itself.
            if(mediaItem.LinkUrl.contains("youtube"))
            {
                playVideo(mediaItem.ExternalId);
            }
            else
            {
                mFragmentListener.replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(mediaItem.Title, mediaItem.LinkUrl, false));
            }
        }
    }
}
