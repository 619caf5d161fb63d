/*
 * Adds nothing to FrameLayout but the three standard view constructors: it inflates no layout of
 * its own and, since it does not implement LoadTile, has no load step.
 */
package com.dornevik.eventapp.homescreen.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OverviewProfileCard extends FrameLayout {

    public OverviewProfileCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OverviewProfileCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverviewProfileCard(Context context) {
        super(context);
    }
}
