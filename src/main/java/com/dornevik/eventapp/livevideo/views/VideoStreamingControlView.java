/*
 * Draws a round dark button with a white play triangle or pause square centered in it. Icon paths
 * are built in onSizeChanged from the current size, onDraw picks one of them by the showPlayIcon
 * flag, and set switches the flag and redraws.
 */
package com.dornevik.eventapp.livevideo.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Show streaming video play/pause (play by default)
 */
public class VideoStreamingControlView extends View {
    public static final String TAG = "VideoStreamingControlVi";
    public static final long FADE_ANIMATION_MS = 500;
    public static final int BG_ALPHA = 200;

    public VideoStreamingControlView(Context context) {
        super(context);
        init();
    }

    public VideoStreamingControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoStreamingControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public VideoStreamingControlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Starts as the play icon; the paints take these alpha values at each draw.
     */
    private boolean showPlayIcon = true;
    private Path playPath;
    private Path pausePath;
    private int bgAlpha = BG_ALPHA;
    private int iconAlpha = 255;

    private Paint blackPaint;
    private Paint whitePaint;

    private void init() {
        // black paint (alpha is set when drawing)
        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.FILL);
        // The color has zero alpha here, so nothing is visible until onDraw sets the alpha.
        blackPaint.setColor(0x000000);

        // white paint (alpha is set when drawing)
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setStyle(Paint.Style.FILL);
        whitePaint.setColor(0xFFFFFF);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // play icon
        final float marginLeft = w * 0.75f;
        final float marginRight = w * 0.35f;
        final float marginV = h * 0.5f;
        final float marginV2 = h * 0.25f;
        final float marginV3 = h * 0.75f;

        playPath = new Path();
        playPath.moveTo(marginLeft, marginV);
        playPath.lineTo(marginRight, marginV2);
        playPath.lineTo(marginRight, marginV3);
        playPath.lineTo(marginLeft, marginV);

        // pause icon
        float pausePercent = 0.45f;
        float pauseSize = h * pausePercent;
        float pauseMargin = (h - pauseSize) * 0.5f;
        float pauseMarginH = (w - pauseSize) * 0.5f;
        // Horizontal edges come from the width and vertical edges from the height, so the
        // square stays centered: at 100x100 it spans 27.5 to 72.5.
        float pauseMargin2 = h - pauseMargin;
        float pauseMarginH2 = w - pauseMarginH;

        pausePath = new Path();
        pausePath.moveTo(pauseMarginH, pauseMargin);
        pausePath.lineTo(pauseMarginH2, pauseMargin);
        pausePath.lineTo(pauseMarginH2, pauseMargin2);
        pausePath.lineTo(pauseMarginH, pauseMargin2);
        pausePath.lineTo(pauseMarginH, pauseMargin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // black circle
        blackPaint.setAlpha(bgAlpha);
        whitePaint.setAlpha(iconAlpha);

        // The circle's radius is half the height, centered in the canvas.
        canvas.drawCircle(
                canvas.getWidth() / 2,
                canvas.getHeight() / 2,
                canvas.getHeight() / 2,
                blackPaint
        );

        // draw play/pause icon
        if(playPath != null) {
            Path path = showPlayIcon? playPath : pausePath;
            canvas.drawPath(path, whitePaint);
        }
    }

    public void set(boolean isPlay) {
        // Redraws only when the icon actually changes; clearAnimation cancels any view animation
        // running on this control.
        if(showPlayIcon != isPlay) {
            clearAnimation();
            showPlayIcon = isPlay;
            invalidate();
        }
    }
}
