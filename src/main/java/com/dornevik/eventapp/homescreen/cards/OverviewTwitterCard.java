/*
 * Inflates the tile_twitter layout into itself from each of the three standard view constructors;
 * it does not implement LoadTile, so it fetches nothing and has no load step.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import nl.jalnedex.projectx.events.R;

public class OverviewTwitterCard extends FrameLayout {

    public OverviewTwitterCard(Context context) {
        super(context);
        setup();
    }

    public OverviewTwitterCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OverviewTwitterCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        View.inflate(getContext(), R.layout.tile_twitter, this);
    }
}
