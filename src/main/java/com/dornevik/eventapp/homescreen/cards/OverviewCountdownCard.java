/*
 * Home-screen tile counting down to the event. Construction sets the title from a string resource
 * with the event name filled in. onLoad then hands the event's UTC date to the FlipClock in the
 * layout.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dornevik.eventapp.api.models.EventConfigurationModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.ui.controls.flipClock.FlipClock;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;

public class OverviewCountdownCard extends FrameLayout implements LoadTile {

    Context mContext;

    CountDownTimer mCountDownTimer;

    public OverviewCountdownCard(Context context) {
        super(context);
        mContext = context;
        setup();
    }

    public OverviewCountdownCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setup();
    }

    public OverviewCountdownCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setup();
    }

    private void setup() {
        // The title is built during construction, so the event configuration must already be
        // loaded when the card is created.
        View v = inflate(mContext, R.layout.tile_countdown, this);
        TextView title = (TextView) v.findViewById(R.id.tile_countdown_title);
        title.setText(StringFormatter.fromResource(getContext(), R.string.event_home_tile_countdown_prefix)
                .with("event", ConfigManager.getInstance().getEventConfigurationModel().Configuration.Name).toString());
    }

    @Override
    public void onLoad(final Fragment fragment, EventConfigurationModel.EventTileSummary tileSummary) {
        FlipClock t = (FlipClock) findViewById(R.id.flip_clock);

        // The date is set only while the fragment is attached to an activity; otherwise the clock
        // keeps whatever it showed before.
        if (fragment.getActivity() != null) {
            t.setDate(ConfigManager.getInstance().getEventConfigurationModel().Configuration.EventDateUtc);
        }

    }
}
