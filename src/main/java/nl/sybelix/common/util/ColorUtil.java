package nl.sybelix.common.util;

import android.graphics.Color;

public class ColorUtil {

    /**
     * The same colour at 80% brightness (HSV value), e.g. for a status bar above that colour.
     * Alpha is kept.
     */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
