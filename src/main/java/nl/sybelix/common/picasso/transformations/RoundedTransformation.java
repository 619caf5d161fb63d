/*
 * Gives Picasso a Transformation that draws the source through a shader as a rounded rectangle
 * onto a new transparent bitmap of the same size; the key holds radius and margin, so each pair is
 * cached separately.
 */
package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of an image with the given radius (px), inset by margin (px) on every side.
 */
public class RoundedTransformation implements Transformation {

    private final int mRadius;
    private final int mMargin;

    public RoundedTransformation(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // A 100x80 source with margin 4 gives the rect (4, 4, 96, 76). The shader is not shifted
        // or scaled, so the margin crops the edges and stays transparent.
        new Canvas(result).drawRoundRect(new RectF(mMargin, mMargin, source.getWidth() - mMargin,
                source.getHeight() - mMargin), mRadius, mRadius, paint);
        // A new bitmap is returned, so the source must be recycled.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
    }
}
