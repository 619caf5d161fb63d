/*
 * Shows a photos tile whose thumbnail is a preview from the event's media list, with a bundled
 * background drawable as the fallback. onLoad takes the event id from the configuration held by
 * ConfigManager and starts a media request. The callback picks the image, loads it through
 * PicassoWrapper or Picasso, and hides the progress bar. The request is kept in a field so that
 * onDetachedFromWindow can cancel it when the card leaves the window.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.squareup.picasso.Picasso;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;
import nl.sybelix.common.picasso.transformations.RoundedTransformation;

import retrofit2.Call;

public class OverviewPhotosCard extends FrameLayout implements LoadTile {
    private ImageView mImageViewThumbnail;
    private ProgressBar mProgressBar;
    private View mColorOverlayView;
    private Call getEventPhotosCall;

    public OverviewPhotosCard(Context context) {
        super(context);
        setup();
    }

    public OverviewPhotosCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewPhotosCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {

        View view = View.inflate(getContext(), R.layout.tile_photos, this);

        this.mImageViewThumbnail = (ImageView) view.findViewById(R.id.tile_photos_image);
        this.mProgressBar = (ProgressBar) view.findViewById(R.id.tile_photos_progress);
        this.mColorOverlayView = view.findViewById(R.id.tile_photos_color_view);
    }

    @Override
    public void onLoad(final Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

        EventRetrofitApiClient.getEventInfoService();
        // The configuration model and its Configuration must already be loaded when onLoad runs,
        // since the id is read straight from them rather than from EventApp as in the news card.
        final int eventId =  ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id;

        this.getEventPhotosCall = EventInfoServiceApi.GetEventPhotos(eventId, new ApiCallback<EventMediaModel>() {
            @Override
            public void onSuccess(EventMediaModel eventModel) {
                if (getContext() != null) {
                    // A null model or item list returns before the progress bar is hidden, so the
                    // spinner stays and no image, not even the fallback, is shown.
                    if (eventModel == null || eventModel.Items == null) return;

                    mProgressBar.setVisibility(View.GONE);

                    // A non-empty list is searched in order for the first non-null item with a
                    // non-empty LinkUrl and a non-null PreviewUrl. It is that item's PreviewUrl
                    // that is loaded, parsed into a Uri and passed through PaletteTransformation.
                    // If the list has items but none qualifies, the thumbnail is left as it is.
                    if (eventModel.Items.size() != 0) {
                        for (EventMediaModel.EventMediaItem item : eventModel.Items) {
                            if (item != null)
                                if (item.LinkUrl != null && !item.LinkUrl.isEmpty() && item.PreviewUrl != null) {
                                    PicassoWrapper.with(getContext())
                                            .load(Uri.parse(item.PreviewUrl))
                                            .fit()
                                            .centerCrop()
                                            .transform(PaletteTransformation.instance())
                                            .into(mImageViewThumbnail);
                                    return;
                                }
                        }
                    }
                    else {
                        // Only an empty list reaches this fallback: the bundled bg drawable with
                        // RoundedTransformation.
                        Picasso.with(getContext())
                                .load(R.drawable.bg)
                                .fit()
                                .centerCrop()
                                .transform(new RoundedTransformation(2, 0))
                                .into(mImageViewThumbnail);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (getContext() != null) {
                    // On failure the same fallback drawable is shown before the spinner is hidden.
                    Picasso.with(getContext())
                            .load(R.drawable.bg)
                            .fit()
                            .centerCrop()
                            .transform(new RoundedTransformation(2, 0))
                            .into(mImageViewThumbnail);

                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getEventPhotosCall != null)
            getEventPhotosCall.cancel();
    }
}
