/*
 * Shows a sponsor image from the tile summary and, when the summary has a link, opens that link in
 * an in-app browser fragment on tap. The context is stored before setup runs because setup
 * inflates with it.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.fragments.BrowserFragment;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.picasso.PicassoWrapper;
import nl.sybelix.common.util.StringUtil;

public class OverviewSponsorCard extends FrameLayout implements LoadTile {

    private Context mContext;
    private View mView;
    private ImageView mImageview;

    public OverviewSponsorCard(Context context) {
        super(context);

        this.mContext = context;

        setup();
    }

    public OverviewSponsorCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        setup();
    }

    public OverviewSponsorCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mContext = context;

        setup();
    }

    private void setup() {

        // The card itself is passed as root, so inflate attaches the layout and returns the card.
        // mView is therefore this card, and a click listener on it covers the whole tile.
        this.mView = inflate(mContext, R.layout.tile_sponsor, this);
        this.mImageview = (ImageView) this.mView.findViewById(R.id.tile_sponsor_image);
    }

    @Override
    public void onLoad(final Fragment fragment, final EventConfigurationModel.EventTileSummary tileSummary) {

        // load image
        if (tileSummary != null && StringUtil.isNotNullOrEmpty(tileSummary.ImageUrl)) {
            // ImageSizeMode 1 scales the image to fit wholly inside the view, possibly leaving
            // empty bands; any other value fills the view and crops the overflow.
            if (tileSummary.ImageSizeMode == 1) {
                PicassoWrapper.with(mContext)
                        .load(tileSummary.ImageUrl)
                        .fit()
                        .centerInside()
                        .into(mImageview);
            } else {
                PicassoWrapper.with(mContext)
                        .load(tileSummary.ImageUrl)
                        .fit()
                        .centerCrop()
                        .into(mImageview);
            }
        }

        // A click listener is set only when Url is non-empty; a tap replaces the main activity
        // container with a BrowserFragment built from the summary's Title and Url.
        if (StringUtil.isNotNullOrEmpty(tileSummary.Url))
            this.mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fragment and activity are checked at tap time, when the fragment may no
                    // longer be attached.
                    if (fragment != null && fragment.getActivity() != null)
                        ((BaseActivity)fragment.getActivity()).replaceFragment(R.id.main_activity_container, BrowserFragment.newInstance(tileSummary.Title, tileSummary.Url, false));
                }
            });
    }
}
