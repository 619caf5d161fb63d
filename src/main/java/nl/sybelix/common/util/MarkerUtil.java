/*
 * Draws two horizontally centred white labels onto a scaled copy of a marker bitmap and returns
 * that copy: a larger bold line above a smaller regular one.
 */
package nl.sybelix.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import nl.sybelix.common.converters.DpConverter;

public class MarkerUtil {

    /**
     * Returns null when drawable is null; otherwise drawable must be a BitmapDrawable, or the cast
     * throws ClassCastException.
     */
    public static Bitmap writeOnDrawable(@NonNull Context context, @Nullable Drawable drawable, @NonNull String label_prime, @NonNull String label_sub) {

        if (drawable == null) {
            return null;
        }

        float density = context.getResources().getDisplayMetrics().density;

        Bitmap markerImage = ((BitmapDrawable) drawable).getBitmap();
        // The copy is mutable ARGB_8888, so the drawable's own bitmap is never drawn on.
        Bitmap markerImageCopy = markerImage.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap markerImageScaledCopy = Bitmap.createScaledBitmap(markerImageCopy, DpConverter.dpToPx(40), DpConverter.dpToPx(50), false);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Text sizes are dp values converted to pixels and rounded up by 0.5. For example, density
        // 2 gives 24.5 px for the main label and 12.5 px for the sub label.
        paint.setTextSize(12 * density + 0.5f);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        Paint paint_sub = new Paint();
        paint_sub.setAntiAlias(true);
        paint_sub.setStyle(Paint.Style.FILL);
        paint_sub.setColor(Color.WHITE);
        paint_sub.setTextSize(6 * density + 0.5f);
        paint_sub.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        float x_label_prime = paint.measureText(label_prime);
        float x_label_sub = paint_sub.measureText(label_sub);

        Canvas canvas = new Canvas(markerImageScaledCopy);
        // Baselines sit at 1.2 and 1.7 thirds of the height. For a bitmap 150 px high and 120 px
        // wide, they fall at 60 and 85 px, and a label 30 px wide starts at x 45.
        float height = markerImageScaledCopy.getHeight() / 3;
        canvas.drawText(label_prime, markerImageScaledCopy.getWidth() / 2 - (x_label_prime / 2), height * 1.2f, paint);
        canvas.drawText(label_sub, markerImageScaledCopy.getWidth() / 2 - (x_label_sub / 2), height * 1.7f, paint_sub);

        return markerImageScaledCopy;
    }
}
