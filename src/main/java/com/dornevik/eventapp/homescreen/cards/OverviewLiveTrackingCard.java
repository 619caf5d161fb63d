/*
 * Home-screen tile describing live tracking for the event. Its heading and detail text depend on
 * where the current time falls against the configured live-tracking window. Non-null title and
 * description values from the tile summary then replace those defaults.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;

import java.util.Date;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;

public class OverviewLiveTrackingCard extends FrameLayout  implements LoadTile {

    private TextView textView;
    private TextView textDetailView;

    public OverviewLiveTrackingCard(Context context) {
        super(context);
        setup();
    }

    public OverviewLiveTrackingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewLiveTrackingCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_live_tracking, this);
        textView = (TextView) v.findViewById(R.id.tile_live_tracking_text);
        textDetailView = (TextView) v.findViewById(R.id.tile_live_tracking_text_detail);
    }

    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        // Requires a fragment attached to an activity whose application is an EventApp.
        // ConfigManager must also hold the event configuration.
        EventApp mApp = (EventApp)fragment.getActivity().getApplication();
        EventConfigurationModel.AppConfigModel configuration = ConfigManager.getInstance().getEventConfigurationModel().Configuration;

        if (mApp != null && configuration != null) {
            // There are three windows. Before LiveTrackingAvailableFromUtc the text reads as
            // coming soon; strictly between the from and till times it reads as ongoing; anything
            // else gets the expired heading and replay text. A time exactly equal to the start is
            // neither before nor after it, so it falls to the replay case.
            final Date currentDate = new Date();
            if (currentDate.before(configuration.LiveTrackingAvailableFromUtc)) {
                textView.setText(getResources().getString(nl.sybelix.common.R.string.live_tracking));
                String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_soon)
                        .with("event", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name)
                        .toString();
                textDetailView.setText(description);
            } else if (currentDate.after(configuration.LiveTrackingAvailableFromUtc) && currentDate.before(configuration.LiveTrackingAvailableTillUtc)) {
                textView.setText(getResources().getString(nl.sybelix.common.R.string.live_tracking));
                String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_during)
                        .with("event", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name)
                        .toString();
                textDetailView.setText(description);
            } else {
                textView.setText(getResources().getString(nl.sybelix.common.R.string.live_tracking_expired));
                String description = StringFormatter.fromResource(getContext(), R.string.event_home_tile_livetracking_description_replay)
                        .with("event", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name)
                        .toString();
                textDetailView.setText(description);
            }
            // tileSummary must be non-null here. Its title and description override the texts
            // chosen above only when they are non-null.
            if(tileSummary.Title != null) {
                textView.setText(tileSummary.Title);
            }

            if(tileSummary.Description != null) {
                textDetailView.setText(tileSummary.Description);
            }
        }
    }
}
