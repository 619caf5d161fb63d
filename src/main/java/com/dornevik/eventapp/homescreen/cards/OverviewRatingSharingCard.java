/*
 * Shows a tile with a rate button and a share button, plus an optional background image. setup
 * inflates the layout and finds the two buttons. onLoad then wires their click listeners, each of
 * which sends an analytics button event before acting, and applies the tile's image settings.
 * Because onLoad reaches the application through the fragment's activity, it must run while the
 * fragment is attached.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.ui.AppRater;
import com.dornevik.eventapp.util.SimpleShareWrapper;
import com.squareup.picasso.Picasso;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.util.StringUtil;

public class OverviewRatingSharingCard extends FrameLayout implements LoadTile {

    private LinearLayout mRateBtn;
    private LinearLayout mShareBtn;

    public OverviewRatingSharingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewRatingSharingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewRatingSharingCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }


    private void setup() {
        View view = View.inflate(getContext(), R.layout.tile_rate_share, this);

        mRateBtn = (LinearLayout) view.findViewById(R.id.tile_rate_btn);
        mShareBtn = (LinearLayout) view.findViewById(R.id.tile_share_btn);
    }

    @Override
    public void onLoad(final Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {

        final EventApp app = (EventApp) fragment.getActivity().getApplication();
        // The event id is read once here and captured by the share listener, so a later change in
        // configuration does not reach a button that is already wired.
        final int eventId = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Id;

        mRateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent("tile_rating");
                // Opens the store listing for this app's own package name through AppRater.
                AppRater.showMarketLink(getContext(), app.getPackageName());
            }
        });

        mShareBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsWrapper.sendButtonPressEvent("tile_sharing");
                // The cast needs the card to have a BaseActivity as its context; with any other
                // context the first tap fails with a ClassCastException.
                SimpleShareWrapper.share((BaseActivity) getContext(), eventId, "Share app");
            }
        });

        String imgUrl = tileSummary.ImageUrl;
        // With a background image, the overlay is shown and both titles turn white. A null or
        // empty string means there is no background image.
        if (StringUtil.isNotNullOrEmpty(imgUrl)) {
            // There is no else branch: without an image, the overlay and title colors stay as the
            // layout sets them, and a later onLoad without an image does not undo an earlier
            // overlay.
            findViewById(R.id.bg_overlay).setVisibility(VISIBLE);

            TextView tileRateTitle = ((TextView) findViewById(R.id.tile_rate_title));
            TextView tileShareTitle = ((TextView) findViewById(R.id.tile_share_title));

            tileRateTitle.setTextColor(getResources().getColor(nl.sybelix.common.R.color.white));
            tileShareTitle.setTextColor(getResources().getColor(nl.sybelix.common.R.color.white));

            Picasso.with(getContext())
                    .load(imgUrl)
                    .fit()
                    .centerCrop()
                    .into((ImageView) findViewById(R.id.image_view_bg));
        }
    }
}
