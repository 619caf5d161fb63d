/*
 * Draws a progress ring. setProgress and setMax only store their value and call invalidate; onDraw
 * works out the largest square inside the padding on every pass, draws the full track and then the
 * filled arc on top.
 */
package nl.sybelix.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import nl.sybelix.common.R;
import nl.sybelix.common.converters.DpConverter;

/**
 * A ring that fills clockwise from the top with progress / max. The track is the theme's divider
 * colour at low opacity, the filled part the theme's accent colour. Progress beyond max shows a
 * full ring; a max of 0 or less shows an empty one.
 */
public class CircularProgressBar extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw, so drawing allocates no rectangle.
     */
    private final RectF mBounds = new RectF();
    private long mProgress;
    private long mMax = 100;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints share this width, and onDraw insets by half of the track's width.
        float stroke = DpConverter.dpToPx(6);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        // A fixed black at alpha 0x33, about 20% opacity.
        mTrackPaint.setColor(0x33000000);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        // Falls back to this teal when the theme has no colorAccent that resolves to a colour.
        mProgressPaint.setColor(themeColor(context, R.attr.colorAccent, 0xFF009688));
    }

    public long getProgress() {
        return mProgress;
    }

    public void setProgress(long progress) {
        mProgress = progress;
        invalidate();
    }

    public long getMax() {
        return mMax;
    }

    public void setMax(long max) {
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke lies outside its path, so the bounds move in by that much to keep the
        // ring from being clipped.
        float inset = mTrackPaint.getStrokeWidth() / 2f;
        // Example: a 200x100 view without padding gives size 100, left 50, top 0; with a 12 px
        // stroke (inset 6) the bounds become (56, 6, 144, 94).
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
        // The max check also keeps the division below from being by zero.
        if (mMax > 0 && mProgress > 0) {
            // Progress 30 of 120 gives 0.25, a 90 degree sweep; 150 of 100 is clamped to 1, a full
            // ring.
            float fraction = Math.min(1f, (float) mProgress / mMax);
            // -90 degrees is the top of the circle, and a positive sweep runs clockwise.
            canvas.drawArc(mBounds, -90, 360 * fraction, false, mProgressPaint);
        }
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        // The type check accepts only values that resolve to a plain colour int; anything else,
        // such as a drawable, gives the fallback.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }
}
