/*
 * Pairs a tile's view with the GridLayout parameters used to place it.
 */
package com.dornevik.eventapp.homescreen;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

public class TileViewModel {
    public TileViewModel(FrameLayout tileView, GridLayout.LayoutParams params) {
        tile = tileView;
        this.params = params;
    }

    public View tile;
    public GridLayout.LayoutParams params;
}
