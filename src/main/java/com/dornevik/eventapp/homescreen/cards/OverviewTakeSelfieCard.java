/*
 * Shows a selfie tile that starts SelfieActivity for a result when tapped, with its title and
 * background image taken from the tile summary in onLoad.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.activities.BaseActivity;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.selfies.SelfieActivity;
import com.squareup.picasso.Picasso;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.StringUtil;

public class OverviewTakeSelfieCard extends FrameLayout implements LoadTile {

    /**
     * Request code passed to startActivityForResult, so the activity's onActivityResult can tell
     * this result apart.
     */
    private static final int REQUEST_CAMERA = 0x90;

    public OverviewTakeSelfieCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTakeSelfieCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTakeSelfieCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {

        final View contentView = inflate(getContext(), R.layout.tile_selfie, this);
        // The listener is attached in setup, so taps work even before onLoad. The card must have a
        // BaseActivity as its context for the cast to succeed.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getContext()).startActivityForResult(new Intent(getContext(), SelfieActivity.class), REQUEST_CAMERA);
            }
        });
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        String imgUrl = tileSummary.ImageUrl;
        String text = tileSummary.Title;

        // A null or empty title keeps the text from the layout.
        if (StringUtil.isNotNullOrEmpty(text))
            ((TextView) findViewById(R.id.tile_photos_title)).setText(text);

        // A background image turns on the white overlay and is fitted and center-cropped into the
        // background view.
        if (StringUtil.isNotNullOrEmpty(imgUrl)) {
            findViewById(R.id.tile_web_content_white_overlay).setVisibility(VISIBLE);

            Picasso.with(getContext())
                    .load(imgUrl)
                    .fit()
                    .centerCrop()
                    .into((ImageView) findViewById(R.id.image_view_bg));
        }
    }
}
