/*
 * Gives Picasso a Transformation that repaints an image in one fixed colour. Picasso passes the
 * decoded bitmap to transform, which draws it onto a new bitmap of the same size, and uses key to
 * keep results of different colours apart in its cache.
 */
package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

/**
 * Tints an image with one colour, keeping its shape (alpha): an icon becomes that colour.
 */
public class ColorTransformation implements Transformation {

    private final int mColor;

    public ColorTransformation(int color) {
        mColor = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps the source's alpha and takes its colour from mColor, so transparent pixels
        // stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // A new bitmap is returned, so Picasso's contract requires the source to be recycled here.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "color(" + Integer.toHexString(mColor) + ")";
    }
}
