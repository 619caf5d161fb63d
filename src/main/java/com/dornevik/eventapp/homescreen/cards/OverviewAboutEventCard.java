/*
 * Home-screen tile that shows the event name as its title and an event description below it.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;

public class OverviewAboutEventCard  extends FrameLayout implements LoadTile {
    private TextView txtTitle;
    private TextView txtMessage;

    public OverviewAboutEventCard(Context context) {
        super(context);
        setup();
    }

    public OverviewAboutEventCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewAboutEventCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View v = inflate(getContext(), R.layout.tile_overview_about, this);
        txtTitle = (TextView) v.findViewById(R.id.tile_overview_title_text);
        txtMessage = (TextView) v.findViewById(R.id.tile_overview_about_text);

    }

    /**
     * tileSummary must be non-null, and ConfigManager must already hold the event configuration. A
     * description from the summary is used as given. When it is null, the text comes from a string
     * resource with the event name put into its eventname placeholder.
     */
    @Override
    public void onLoad(Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        if(tileSummary.Description != null) {
            txtMessage.setText(tileSummary.Description);
        } else {
            String summary = StringFormatter.fromResource(getContext(), R.string.event_home_tile_info_message)
                    .with("eventname", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name)
                    .toString();
            txtMessage.setText(summary);
        }
        txtTitle.setText(ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name);
    }
}
