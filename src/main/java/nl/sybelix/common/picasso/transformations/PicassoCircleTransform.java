/*
 * Gives Picasso a Transformation whose transform cuts the centre square from the source, paints it
 * through a shader as a circle on a new transparent bitmap and then strokes the optional ring. The
 * key holds both the border flag and the colour, so each setting is cached separately.
 */
package nl.sybelix.common.picasso.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

import nl.sybelix.common.converters.DpConverter;

/**
 * Crops the centre square of an image to a circle, optionally with a 2 dp ring around it.
 */
public class PicassoCircleTransform implements Transformation {

    private final boolean mBorder;
    private final int mBorderColor;

    /**
     * A ring in borderColor.
     */
    public PicassoCircleTransform(int borderColor) {
        mBorder = true;
        mBorderColor = borderColor;
    }

    /**
     * A white ring when border is true, no ring otherwise.
     */
    public PicassoCircleTransform(boolean border) {
        mBorder = border;
        mBorderColor = Color.WHITE;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A 300x200 source gives size 200 and offsets (50, 0), which keeps the middle 200x200
        // pixels.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // createBitmap can return the source itself when the crop covers all of it, as with a
        // square source; recycling it here would leave nothing for the shader, so it is recycled
        // later as squared.
        if (squared != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        if (mBorder) {
            // 2 dp at density 3 is 6 px; capping at the radius keeps the stroke no wider than the
            // circle on tiny images.
            float width = Math.min(DpConverter.dpToPx(2), radius);
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(width);
            ring.setColor(mBorderColor);
            // A stroke is centred on its path, so shrinking the radius by half the width keeps the
            // whole ring inside the bitmap.
            canvas.drawCircle(radius, radius, radius - width / 2f, ring);
        }
        // The shader has already read squared onto result, so it can be freed.
        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle(border=" + mBorder + ", color=" + Integer.toHexString(mBorderColor) + ")";
    }
}
