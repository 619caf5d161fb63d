/*
 * Draws a horizontal race progress bar split into one segment per leg, with segment widths
 * proportional to given integers. Each painted segment is filled with the brand colour and then
 * covered by a translucent white layer from its completed fraction to its end, so only the
 * finished part shows in full colour. Segments flagged false are left blank. Callers pass a race
 * summary with live positions, a single progress value or raw arrays. Every path ends in the array
 * form of setDivision, which stores the state and schedules a redraw.
 */
package com.dornevik.eventapp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.LegSummary;
import com.dornevik.eventapp.livetracking.models.LiveLegSummary;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.SportType;

import nl.sybelix.common.R;

public class LiveTrackingProgressBar extends View {

    private Paint paintColor = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintOpacity = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    /**
     * Completed fraction per leg, where 1 means finished. It follows the same order as the width
     * and colour arrays.
     */
    private float[] legsCompletionPercentage;
    /**
     * Each leg's share of the bar width, computed by setDivision.
     */
    private float[] legsWidthPercentage;
    /**
     * True paints a leg; false leaves its span empty.
     */
    private boolean[] divisionColors;

    public LiveTrackingProgressBar(Context context) {
        super(context);
        init();
    }

    public LiveTrackingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveTrackingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paintColor.setColor(getContext().getResources().getColor(nl.sybelix.common.R.color.brand_contrast_main));
        paintColor.setStyle(Paint.Style.FILL);

        // Translucent white layer drawn over the unfinished part of each leg to fade it.
        paintOpacity.setColor(0xAAFFFFFF);
        paintOpacity.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        paintColor.setColor(color);
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }

    public void setDivision(EventRacesModel.EventRaceSummary race, LiveRacePosition liveRacePosition) {
        int[] legDividers = new int[race.legs.size()];
        boolean[] colors = new boolean[legDividers.length];
        float[] legCompletionPercentages = new float[legDividers.length];
        for (int i = 0; i < legDividers.length; i++) {
            LegSummary leg = race.legs.get(i);
            // Transition legs still take up width but are not painted, which leaves a gap between
            // the sport legs.
            colors[i] = leg.sportType != SportType.TRANSITION;
            legDividers[i] = leg.DisplayPercentage;
            LiveLegSummary liveLegSummary = liveRacePosition.getLegById(leg.Id);
            // Legs with no live data count as not started. Live percentages of 0–100 become
            // fractions, so 40 becomes 0.4.
            legCompletionPercentages[i] = liveLegSummary != null ? liveLegSummary.percentageCompleted / 100f : 0;
        }
        setDivision(legDividers, legCompletionPercentages, colors);
    }

    public void setSingleDivision(float progress) {
        // Builds one full-width leg, with progress given as a fraction. Example: 0.25 colours the
        // first quarter.
        setDivision(new int[]{100}, new float[]{progress}, new boolean[]{true});
    }

    public void setDivision(int[] legsWidthPercentage, float[] legsCompletionPercentage, boolean[] divisionColors) {
        this.legsCompletionPercentage = legsCompletionPercentage;

        // Convert the integer widths into fractions of their total.
        float sumLegDividers = 0;
        for (int dividerPart : legsWidthPercentage) sumLegDividers += dividerPart;
        this.legsWidthPercentage = new float[legsWidthPercentage.length];
        for (int i = 0; i < legsWidthPercentage.length; i++) {
            // Example: widths {30, 10, 60} sum to 100 and give 0.3, 0.1 and 0.6; widths {1, 1}
            // give 0.5 each.
            this.legsWidthPercentage[i] = (legsWidthPercentage[i] / sumLegDividers);
        }
        this.divisionColors = divisionColors;

        postInvalidate();
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until width and colour arrays of equal, non-zero length are set. The
        // completion array is not checked here, so it must be at least as long.
        if (hasValidDivisions()) {
            int lastAnchorX = 0;
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            for (int i = 0; i < legsWidthPercentage.length; i++) {
                float widthPercentage = legsWidthPercentage[i];
                float customWidth = width * widthPercentage;
                // Each segment starts where the previous one ended, and its end is truncated to a
                // whole pixel.
                int newAnchorX = (int) (lastAnchorX + customWidth);

                if (divisionColors[i]) {
                    canvas.drawRect(lastAnchorX, 0, newAnchorX, height, paintColor);
                    // Example: a 200-pixel leg at 0.4 keeps its first 80 pixels in full colour and
                    // fades the remaining 120.
                    float left = lastAnchorX + (legsCompletionPercentage[i] * customWidth);
                    canvas.drawRect(left, 0, newAnchorX, height, paintOpacity);
                }

                lastAnchorX = newAnchorX;
            }
        }
    }

    private boolean hasValidDivisions() {
        return legsWidthPercentage != null
                && divisionColors != null
                && legsWidthPercentage.length != 0
                && divisionColors.length != 0
                && divisionColors.length == legsWidthPercentage.length;
    }
}
