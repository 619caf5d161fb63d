/*
 * Home-screen tile that links to more events. It shows the summary's title, and when the summary
 * has an image URL it shows that image as a background behind an overlay, with the title in white.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.squareup.picasso.Picasso;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.StringUtil;

public class OverviewExploreMoreEventsCard extends FrameLayout implements LoadTile {
    public OverviewExploreMoreEventsCard(Context context) {
        super(context);
        setup();
    }

    public OverviewExploreMoreEventsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewExploreMoreEventsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.tile_explore_more_events, this);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // tileSummary must be non-null. A null title keeps the layout's own text.
        String imgUrl = tileSummary.ImageUrl;
        String text = tileSummary.Title;

        if(text != null){
            ((TextView)findViewById(R.id.text_view_title)).setText(text);
        }

        // Without an image URL, the overlay and title colour stay as the layout defines them. The
        // image loads through Picasso directly, not PicassoWrapper.
        if (StringUtil.isNotNullOrEmpty(imgUrl)) {
            findViewById(R.id.bg_overlay).setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.text_view_title)).setTextColor(getResources().getColor(nl.sybelix.common.R.color.white));
            Picasso.with(getContext()).load(imgUrl).fit().centerCrop().into(((ImageView)findViewById(R.id.image_view_bg)));
        }
    }
}
