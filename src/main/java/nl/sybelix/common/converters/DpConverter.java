package nl.sybelix.common.converters;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels with the screen density of the device.
 */
public class DpConverter {

    /**
     * Rounds to the nearest pixel, e.g. 24 dp on a density of 2.625 gives 63 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
