/*
 * Tints a drawable with an SRC_IN color filter. This keeps the drawable's alpha shape and replaces
 * its colors with the given color.
 */
package com.dornevik.eventapp.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Class to programmatically color a drawable
 */
public class DrawableThemer {

    public static Drawable ThemedDrawable(Drawable input, int color) {
        // mutate() gives this drawable its own state. Without it, the filter would also tint other
        // drawables loaded from the same resource.
        input.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return input;
    }
}
