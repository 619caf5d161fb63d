/*
 * Draws text onto marker images. writeOnDrawable copies a bitmap drawable, scales it to 40×50 dp,
 * and draws a bold value with a smaller unit below it, both centered horizontally.
 * createDistanceBitmap rasterizes any drawable through drawableToBitmap, scales it to 20×20 dp,
 * and centers one string on it.
 */
package nl.jalnedex.core.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import nl.sybelix.common.converters.DpConverter;

/**
 * Helper class to help creating markers.
 */
public class MarkerUtil {

    /**
     * Set a value and a type on a new modified bitmap.
     *
     * @param context  - the context, needed for sizes
     * @param drawable - drawable from which the image is taken.
     * @param value    - value to set on the drawable
     * @param unit     - unit to fill in or say what it is. (can be empty string)
     * @return New modified bitmap.
     */
    public static Bitmap writeOnDrawable(Context context, Drawable drawable, String value, String unit) {
        // The text sizes scale with screen density. At density 2, the value text is 24.5 px and
        // the unit text is 12.5 px.
        float scale = context.getResources().getDisplayMetrics().density;

        // The cast needs a BitmapDrawable. Any other drawable type throws ClassCastException here.
        Bitmap bm = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

        // Passing false turns off filtering, so scaling uses nearest-neighbour sampling.
        Bitmap b = Bitmap.createScaledBitmap(bm, DpConverter.dpToPx(40), DpConverter.dpToPx(50), false);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(12 * scale + 0.5f);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        Paint unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setColor(Color.WHITE);
        unitPaint.setTextSize(6 * scale + 0.5f);
        unitPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        float textWidth = paint.measureText(value);
        float unitWidth = unitPaint.measureText(unit);

        Canvas canvas = new Canvas(b);
        // The x position centers the measured text width. The y values are text baselines, and the
        // int division happens before the float multiply. For example, a height of 100 px gives 33
        // × 1.2 = 39.6 for the value and 33 × 1.7 = 56.1 for the unit.
        canvas.drawText(value, b.getWidth() / 2 - textWidth / 2, b.getHeight() / 3 * 1.2f, paint);
        canvas.drawText(unit, b.getWidth() / 2 - unitWidth / 2, b.getHeight() / 3 * 1.7f, unitPaint);

        return b;
    }

    public static Bitmap createDistanceBitmap(Context context, Drawable drawable, String distance, int markerColor) {
        float scale = context.getResources().getDisplayMetrics().density;
        Bitmap bm = drawableToBitmap(drawable).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap b = Bitmap.createScaledBitmap(bm, DpConverter.dpToPx(20), DpConverter.dpToPx(20), false);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(12 * scale + 0.5f);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        Rect bounds = new Rect();
        // The glyph bounds give the real text height, which is used below to center the text
        // vertically.
        paint.getTextBounds(distance, 0, distance.length(), bounds);

        Canvas canvas = new Canvas(b);
        float textWidth = paint.measureText(distance);

        // The baseline sits at the middle plus half the glyph height. For example, a 40 px tall
        // bitmap with a 12 px glyph height gives 20 + 6 = 26.
        canvas.drawText(distance, b.getWidth() / 2 - textWidth / 2, b.getHeight() / 2 + bounds.height() / 2, paint);
        return b;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Returns the drawable's own bitmap directly. Callers that draw on it should copy it
            // first, as createDistanceBitmap does.
            return bitmapDrawable.getBitmap();
        } else {
            // Needs a positive intrinsic width and height. Drawables without an intrinsic size
            // make createBitmap throw.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }
}
