/*
 * Draws a bar chart with a fixed number of bars, scaled from the values passed to update. The
 * smallest value becomes the baseline and the largest reaches the view height. Bar heights are
 * held in pixels in barValues, which update fills and clear zeroes. Each change invalidates the
 * view, so onDraw repaints the bars upward from the bottom edge.
 */
package com.dornevik.eventapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import nl.jalnedex.projectx.events.R;

public class GraphView extends View {

    private Paint paint = new Paint();
    /**
     * Bar heights in pixels, one per bar. Its length is always numBars.
     */
    private int[] barValues;
    private final Context mContext;

    private int offset = 0;
    private int numBars = 10;
    /**
     * Extra height added to every bar, so even a zero value draws as a 10-pixel stub.
     */
    private int defaultHeight = 10;

    /**
     * Horizontal gap in pixels between neighbouring bars.
     */
    private int padding = 3;

    public GraphView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public GraphView(Context context, AttributeSet attributes) {
        super(context, attributes);
        mContext = context;
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }


    private void init() {
        barValues = new int[numBars];
        for (int i = 0; i < barValues.length; i++) {
            barValues[i] = 0;
        }
    }

    private void drawAxes(Canvas canvas, Paint paint) {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(3);
        canvas.drawLine(0, 0, 0, getHeight() - 1 - offset, paint);
        canvas.drawLine(0, getHeight() - 1 - offset, getWidth() - 1, getHeight() - 1 - offset, paint);
    }


    private void drawBars(Canvas canvas, Paint paint) {
        // The width left after the gaps is split evenly. Example: a 300-pixel view gives (300 -
        // 9*3) / 10 = 27 pixels per bar.
        int barWidth = (int) Math.floor((getWidth() - (numBars - 1) * padding) / numBars);

        paint.setColor(mContext.getResources().getColor(R.color.brand_background_dark));
        paint.setAlpha(175);
        paint.setStrokeWidth(0);
        for (int i = 0; i < barValues.length; i++) {
            // Bar i spans from i*(barWidth+padding) to that position plus barWidth. Its top sits
            // barValues[i] + defaultHeight above the bottom line, and that line is offset pixels
            // above the last pixel row.
            canvas.drawRect(i * (barWidth + padding), getHeight() - 1 - barValues[i] - defaultHeight - offset,
                    i * padding + i * barWidth + barWidth, getHeight() - 1 - offset, paint);
        }
    }

    public void update(double[] values) {
        // find highest and lowest weights
        if (values.length >= numBars) {
            double highest = -Integer.MAX_VALUE;
            double lowest = Integer.MAX_VALUE;
            for (int i = 0; i < numBars; i++) {
                if (values[i] > highest) highest = values[i];
                if (values[i] < lowest) lowest = values[i];
            }

            // scale the bars
            for (int i = 0; i < numBars; i++) {
                // An exact zero draws as an empty bar whatever the range, even when zero is not
                // the lowest value.
                if (values[i] == 0) {
                    barValues[i] = 0;
                } else {
                    // Linear scale. Example: with lowest 2, highest 10 and a 200-pixel view, a
                    // value of 6 gives (6-2)/(10-2)*200 = 100 pixels.
                    barValues[i] = (int) Math.floor(((values[i] - lowest) / (highest - lowest)) * getHeight());
                }
            }

            this.invalidate();
        }
    }

    public void clear() {
        barValues = new int[numBars];
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBars(canvas, paint);
    }
}
