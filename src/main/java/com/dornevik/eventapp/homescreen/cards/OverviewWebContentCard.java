/*
 * Fills a tile only from the summary passed to onLoad: a background image loaded through Picasso
 * and a title shown with an overlay view. It makes no request of its own apart from the image
 * load, so the spinner is hidden as soon as a non-null summary arrives.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

public class OverviewWebContentCard extends FrameLayout implements LoadTile {
    /**
     * The context passed to the constructor, used for the Picasso loads in onLoad.
     */
    private Context mContext;
    private ImageView thumbnail;
    private TextView txtTitle;
    private ProgressBar mProgressBar;
    private View mOverlayWhiteView;


    public OverviewWebContentCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewWebContentCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewWebContentCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setup();
    }

    private void setup() {
        // Inflates tile_web_content into this FrameLayout, so v is this view and the lookups
        // search its new children.
        View v = View.inflate(getContext(), R.layout.tile_web_content, this);
        mProgressBar = (ProgressBar) v.findViewById(R.id.tile_generic_progress_indicator);
        thumbnail = (ImageView) v.findViewById(R.id.image_view_bg);
        txtTitle = (TextView) v.findViewById(R.id.text_view_title);
        mOverlayWhiteView = v.findViewById(R.id.tile_web_content_white_overlay);

    }

    @Override
    public void onLoad(Fragment context, EventConfigurationModel.EventTileSummary summary) {
        // With a null summary nothing changes, so the spinner keeps showing.
        if (summary != null) {
            mProgressBar.setVisibility(View.GONE);

            if (StringUtil.isNotNullOrEmpty(summary.ImageUrl)) {
                // Size mode 1 fits the whole image inside the tile
                if (summary.ImageSizeMode == 1) {
                    PicassoWrapper.with(mContext)
                            .load(summary.ImageUrl)
                            .fit()
                            .centerInside()
                            .into(thumbnail);
                } else {
                    // Any other size mode, e.g. 0, fills the tile with centerCrop and cuts off
                    // what overflows.
                    PicassoWrapper.with(mContext)
                            .load(summary.ImageUrl)
                            .fit()
                            .centerCrop()
                            .into(thumbnail);
                }
            } else {
                // With no image URL the overlay gets the primary colour as its background; it only
                // shows when a title is set below.
                mOverlayWhiteView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
            // The overlay's visibility follows the title, not the image, so a tile with an image
            // but no title shows the image with no overlay.
            if (summary.Title != null) {
                txtTitle.setText(summary.Title);
                mOverlayWhiteView.setVisibility(View.VISIBLE);
            } else {
                mOverlayWhiteView.setVisibility(View.GONE);
            }

        }
    }
}
