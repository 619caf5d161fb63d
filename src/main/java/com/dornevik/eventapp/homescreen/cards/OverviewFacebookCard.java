/*
 * Home-screen tile with static content. Each constructor inflates the Facebook tile layout into
 * the card; the card takes no data and so does not implement LoadTile.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nl.jalnedex.projectx.events.R;

public class OverviewFacebookCard  extends FrameLayout {
    public OverviewFacebookCard(Context context) {
        super(context);
        setup();
    }

    public OverviewFacebookCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewFacebookCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.tile_facebook, this);
    }
}
