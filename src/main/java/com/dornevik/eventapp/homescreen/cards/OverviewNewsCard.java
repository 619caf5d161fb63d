/*
 * Shows a news tile whose thumbnail is the image of the first news item that has one. onLoad reads
 * the event id from EventApp and starts a news request. Its callback hides the progress bar and
 * hands the chosen image URL to PicassoWrapper, which fits and center-crops it into the thumbnail.
 * The pending request is kept in a field so that onDetachedFromWindow can cancel it once the card
 * leaves the window.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.EventNewsModel;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;

import retrofit2.Call;

public class OverviewNewsCard extends FrameLayout implements LoadTile {

    private ProgressBar mProgressBar;
    /**
     * Holds the outstanding news request; it is null until onLoad runs and is not cleared
     * afterwards.
     */
    private Call getEventNewsUpdatesCall;
    private ImageView thumbnail;

    public OverviewNewsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public OverviewNewsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewNewsCard(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        View v = View.inflate(getContext(), R.layout.tile_news, this);
        this.mProgressBar = (ProgressBar) v.findViewById(R.id.tile_generic_progress_indicator);
        this.thumbnail = (ImageView) v.findViewById(R.id.tile_news_image);
    }

    @Override
    public void onLoad(final Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        final int eventId = EventApp.getApp().getEventId();

        getEventNewsUpdatesCall = EventInfoServiceApi.GetEventNewsUpdates(eventId, new ApiCallback<EventNewsModel>() {
            @Override
            public void onSuccess(EventNewsModel eventNewsModel) {
                // The progress bar is hidden only when both the model and its item list are
                // non-null; a null model or list leaves the spinner showing and the thumbnail
                // unchanged.
                if (getContext() != null)
                    if (eventNewsModel != null)
                        if (eventNewsModel.Items != null) {
                            mProgressBar.setVisibility(View.GONE);
                            // Items are scanned in list order and the first non-null item with a
                            // non-empty ImageUrl wins. For items null, "", "a", "b", image "a" is
                            // loaded and "b" is never looked at; if no item qualifies, nothing is
                            // loaded.
                            for (EventNewsModel.EventNewsItem item : eventNewsModel.Items) {
                                if (item != null)
                                    if (item.ImageUrl != null && !item.ImageUrl.isEmpty()) {
                                        PicassoWrapper.with(getContext())
                                                .load(item.ImageUrl)
                                                .fit()
                                                .centerCrop()
                                                .into(thumbnail);
                                        return;
                                    }

                            }
                        }
            }

            @Override
            public void onFailure(Throwable error) {
                // A failed request only hides the spinner; the thumbnail keeps whatever the layout
                // shows.
                if (getContext() != null)
                    mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getEventNewsUpdatesCall != null)
            getEventNewsUpdatesCall.cancel();
    }
}
