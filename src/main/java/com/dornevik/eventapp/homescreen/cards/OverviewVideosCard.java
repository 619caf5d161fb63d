/*
 * Shows a tile with the preview image of one media item returned for the current event. onLoad
 * reads the event id from the shared ConfigManager configuration, calls GetEventVideos and keeps
 * the returned Call so onDetachedFromWindow can cancel it when the view leaves the window. On
 * success with a non-null item list, the spinner is hidden and the first item with a non-empty
 * link and a preview URL is loaded into the thumbnail through Picasso. On failure only the spinner
 * is hidden.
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
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.api.models.EventMediaModel;
import com.dornevik.eventapp.config.ConfigManager;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.picasso.transformations.PaletteTransformation;

import retrofit2.Call;

public class OverviewVideosCard extends FrameLayout implements LoadTile {
    private ImageView thumbnail;
    private ProgressBar progressIndicator;
    /**
     * Kept only so the pending request can be cancelled on detach; each onLoad call replaces it,
     * so only the latest request is cancelled.
     */
    private Call getEventVideoCall;

    public OverviewVideosCard(Context context) {
        super(context);
        setup();
    }

    public OverviewVideosCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewVideosCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // View.inflate attaches tile_videos to this FrameLayout and returns it, so v is this view
        // and the lookups search its new children.
        View v = View.inflate(getContext(), R.layout.tile_videos, this);
        thumbnail = (ImageView) v.findViewById(R.id.tile_media_generic_image);
        progressIndicator = (ProgressBar) v.findViewById(R.id.media_card_progress);
    }

    @Override
    public void onLoad(Fragment context, EventConfigurationModel.EventTileSummary summary) {
        EventConfigurationModel model = ConfigManager.getInstance().getEventConfigurationModel();
        // The configuration must already be loaded before this tile is shown, because the event id
        // is read from it here.
        int eventId = model.Configuration.Id;
        getEventVideoCall = EventInfoServiceApi.GetEventVideos(eventId, new ApiCallback<EventMediaModel>() {
            @Override
            public void onSuccess(EventMediaModel eventMediaModel) {
                // The response can arrive after the tile has gone; a null context skips every view
                // update.
                if (getContext() != null) {
                    if (eventMediaModel != null && eventMediaModel.Items != null) {
                        progressIndicator.setVisibility(GONE);
                        // Show the preview of the first item that has a link
                        for (EventMediaModel.EventMediaItem item : eventMediaModel.Items) {
                            if (item != null) {
                                // Items with no link, an empty link or no preview are skipped; if
                                // none qualifies, the thumbnail keeps whatever it showed before.
                                if (item.LinkUrl != null && !item.LinkUrl.isEmpty() && item.PreviewUrl != null) {
                                    // fit() scales to the thumbnail's measured size and centerCrop
                                    // fills it, cutting off overflow, before PaletteTransformation
                                    // runs.
                                    PicassoWrapper.with(getContext()).load(Uri.parse(item.PreviewUrl)).fit().centerCrop().transform(PaletteTransformation.instance()).into(thumbnail);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getContext() != null) {
                    progressIndicator.setVisibility(GONE);
                }
            }
        });
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels the request from the last onLoad; the field is still null if onLoad never ran.
        if(getEventVideoCall != null)
            getEventVideoCall.cancel();
    }
}
