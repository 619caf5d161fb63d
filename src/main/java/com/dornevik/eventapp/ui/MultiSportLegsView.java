/*
 * Shows a race's multisport legs as a row of leg cells, with an optional second row of transition
 * cells, and fills them from live race data. setLegs derives a Layout from the race's legs,
 * rebuilds the child views through makeLayout only when that Layout changes, then binds each leg
 * or transition that has live data. Binding looks up the cell by leg id in legsIdToViewsMap, which
 * only makeLayout fills, so a rebuild must come before any binding for a new race. Leg cells are
 * split by a drawn divider that also carries a small triangle when transitions are shown.
 */
package com.dornevik.eventapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.LegSummary;
import com.dornevik.eventapp.livetracking.models.LiveLegSummary;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.SportType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.activity.RunDataFormatter;
import nl.sybelix.common.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.converters.DpConverter;

public class MultiSportLegsView extends RelativeLayout {
    /**
     * Read once in init and used for transition backgrounds and both separator paints, so it must
     * be set before any TopContainerSeparator is built.
     */
    private int greyColor;
    public static final String TAG = MultiSportLegsView.class.getSimpleName();

    /**
     * Starts as the empty layout (no legs, no transitions, empty id lists), so a race whose
     * derived layout is also empty never triggers makeLayout and leaves both rows empty.
     */
    private Layout currentLayout = new Layout();

    private LinearLayout topContainer;
    private LinearLayout bottomContainer;

    /**
     * Maps a leg or transition id to its inflated cell. It is replaced by a new map on every
     * rebuild, so ids from an earlier race find no view.
     */
    private Map<Integer, ViewGroup> legsIdToViewsMap = new HashMap<>();

    public MultiSportLegsView(final Context context) {
        super(context);

        init();
    }

    public MultiSportLegsView(final Context context, final AttributeSet attr) {
        super(context, attr);

        init();
    }


    public MultiSportLegsView(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiSportLegsView(final Context context, final AttributeSet attr, final int defStyle, final int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);

        init();
    }

    /**
     * Shared by every constructor: builds the two horizontal rows and stacks them inside this
     * RelativeLayout.
     */
    private void init() {

        greyColor = getResources().getColor(R.color.sportHiveGreyLight);
        //create child containers with a horizontal linear layout
        topContainer = new LinearLayout(getContext());
        // The id is the anchor for the bottom row's BELOW rule; without it the bottom row would
        // have no vertical rule and would sit over the top row.
        topContainer.setId(nl.jalnedex.projectx.events.R.id.legs_view_top_container);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        topContainer.setOrientation(LinearLayout.HORIZONTAL);
        topContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        addView(topContainer, layoutParams);


        bottomContainer = new LinearLayout(getContext());
        LayoutParams bottomLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomLayoutParams.addRule(RelativeLayout.BELOW, nl.jalnedex.projectx.events.R.id.legs_view_top_container);
        bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
        topContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        addView(bottomContainer, bottomLayoutParams);
    }

    /**
     * Both arguments must carry legs; if either has none the method returns and cells from an
     * earlier call keep their old content. Legs without live data are skipped, not cleared.
     */
    public void setLegs(@NonNull final EventRacesModel.EventRaceSummary currentRace, @NonNull final LiveRacePosition livePosition) {

        if (!livePosition.hasLegs() || !currentRace.hasLegs()) {
            return;
        }

        Layout newLayout = getLayoutForRace(currentRace);

        // The leg and transition counts and ids are compared, so only a race with the same counts
        // and ids keeps the existing views and id map.
        if (!newLayout.equals(currentLayout)) {
            makeLayout(newLayout);
        }

        // Transitions are numbered from 1 in race order. The counter advances for every
        // transition, with or without live data.
        int numTransition = 1;
        for (LegSummary raceLeg : currentRace.legs) {

            LiveLegSummary liveLegInfo = livePosition.getLegById(raceLeg.Id);
            if (liveLegInfo == null) {
                if (raceLeg.sportType == SportType.TRANSITION) {
                    numTransition++;
                }
                continue;
            }

            if (raceLeg.sportType == SportType.TRANSITION) {
                // Example: for swim, T, bike, T, run, the two transitions are numbered 1 and 2
                // even when the first one has no live data.
                bindTransition(raceLeg, liveLegInfo, numTransition++);
            } else {
                bindLeg(raceLeg, liveLegInfo);
            }

        }

    }

    /**
     * Returns without changes when the id has no cell, which is the case whenever the layout shows
     * no transitions. A duration of 0 is treated as not done: the time shows "-" and both texts
     * use the secondary colour. Any other duration is formatted and shown in the primary colour.
     */
    private void bindTransition(final LegSummary raceLeg, final LiveLegSummary liveLegInfo, int numTransition) {
        ViewGroup v = legsIdToViewsMap.get(raceLeg.Id);
        if (v == null) {
            return;
        }

        final String transTitle = StringFormatter.fromResource(getContext(), nl.jalnedex.projectx.events.R.string.event_timing_card_multisport_splits_transition_no_time).with("number", numTransition).format();
        final TextView transitionTitleTextView = (TextView) v.findViewById(nl.jalnedex.projectx.events.R.id.transition_title_text_view);
        final TextView transitionTimeTextView = (TextView) v.findViewById(nl.jalnedex.projectx.events.R.id.transition_time_text_view);
        String transTime = "-";
        if (liveLegInfo.durationInS != 0) {
            transTime = RunDataFormatter.secondesToDisplay(liveLegInfo.durationInS, false);
        }
        transitionTitleTextView.setText(transTitle);
        transitionTimeTextView.setText(transTime);
        transitionTitleTextView.setTextColor(liveLegInfo.durationInS != 0 ? getContext().getResources().getColor(R.color.text_primary_dark) : getContext().getResources().getColor(R.color.text_secondary_dark));
        transitionTimeTextView.setTextColor(liveLegInfo.durationInS != 0 ? getContext().getResources().getColor(R.color.text_primary_dark) : getContext().getResources().getColor(R.color.text_secondary_dark));

    }

    /**
     * Drives the cell from percentageCompleted: at 0 or below the cell is dimmed, and at 100 or
     * above the distance text is checked.
     */
    private void bindLeg(final LegSummary raceLeg, final LiveLegSummary liveLegInfo) {

        ViewGroup v = legsIdToViewsMap.get(raceLeg.Id);
        if (v == null) {
            return;
        }

        v.setAlpha(liveLegInfo.percentageCompleted > 0 ? 1f : 0.5f); // if not started yet inActivate

        ImageView sportTypePic = (ImageView) v.findViewById(nl.jalnedex.projectx.events.R.id.sport_image_view);
        sportTypePic.setImageResource(raceLeg.sportType.getIconResId());

        final boolean finished = liveLegInfo.percentageCompleted >= 100;
        final boolean notStarted = liveLegInfo.percentageCompleted <= 0;

        final CheckableTextView distanceTextView = (CheckableTextView) v.findViewById(nl.jalnedex.projectx.events.R.id.distance_text_view);
        distanceTextView.setChecked(finished);

        // Live distance is shown only while the leg is in progress; otherwise 0 is passed.
        // Example: 40 percent with currentDistanceInM 4000 and totalDistanceInM 10000 formats 4000
        // against 10000, while 100 percent formats 0 against 10000.
        final int distanceToDisplay = finished || notStarted ? 0 : liveLegInfo.currentDistanceInM;
        distanceTextView.setText(raceLeg.sportType.formatDistance(distanceToDisplay, raceLeg.totalDistanceInM));


        // Only exactly 0 percent shows "-"; any other value formats durationInS.
        String timingText = liveLegInfo.percentageCompleted == 0
                ? "-"
                : RunDataFormatter.secondesToDisplay(liveLegInfo.durationInS, false);
        ((TextView) v.findViewById(nl.jalnedex.projectx.events.R.id.time_text_view)).setText(timingText);

    }

    /**
     * Rebuilds both rows from scratch for the given layout and records it as current. Cells are
     * added in the order of the layout's id lists, so each row follows race order.
     */
    private void makeLayout(final Layout layout) {

        currentLayout = layout;
        legsIdToViewsMap = new HashMap<>();
        // A new divider is set each time so its triangle matches whether a transition row is
        // shown.
        topContainer.setDividerDrawable(new TopContainerSeparator(layout.transitionsDisplayed > 0));
        topContainer.removeAllViews();
        bottomContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < layout.legsDisplayed; i++) {
            // Inflating against the row with attachToRoot false gives the cell LinearLayout params
            // without attaching it; addView then adds it once.
            final ViewGroup legView = (ViewGroup) inflater.inflate(nl.jalnedex.projectx.events.R.layout.multisport_legs_view_leg, topContainer, false);
            // legIds holds exactly legsDisplayed entries for every layout getLayoutForRace builds,
            // so this index stays in range.
            legsIdToViewsMap.put(layout.legIds.get(i), legView);
            topContainer.addView(legView);
        }

        // transitionIds may hold entries while transitionsDisplayed is 0; only the displayed count
        // is inflated.
        for (int i = 0; i < layout.transitionsDisplayed; i++) {
            ViewGroup transitionView = (ViewGroup) inflater.inflate(nl.jalnedex.projectx.events.R.layout.multisport_legs_view_transition, bottomContainer, false);
            legsIdToViewsMap.put(layout.transitionIds.get(i), transitionView);
            transitionView.setBackgroundColor(greyColor);
            bottomContainer.addView(transitionView);
        }

        // Positions the content inside each transition cell. The casts require the inflated cell's
        // root to be a RelativeLayout, because the content's params come from that parent; another
        // root type would throw here.
        if (currentLayout.transitionsDisplayed == 1) {

            ViewGroup transitionContainerView = (ViewGroup) bottomContainer.getChildAt(0);
            View contentView = transitionContainerView.getChildAt(0);

            LayoutParams params = (LayoutParams) contentView.getLayoutParams();
            params.addRule(CENTER_HORIZONTAL);
            contentView.setLayoutParams(params);
        } else if (currentLayout.transitionsDisplayed == 2) {

            ViewGroup transitionToLegContainer = (ViewGroup) bottomContainer.getChildAt(0);
            ViewGroup legTotransitionContainer = (ViewGroup) bottomContainer.getChildAt(1);

            View t2lContent = transitionToLegContainer.getChildAt(0);
            View l2tContent = legTotransitionContainer.getChildAt(0);

            LayoutParams t2lParams = (LayoutParams) t2lContent.getLayoutParams();
            t2lParams.addRule(ALIGN_PARENT_RIGHT);
            t2lContent.setLayoutParams(t2lParams);

            LayoutParams l2tParams = (LayoutParams) l2tContent.getLayoutParams();
            l2tParams.addRule(ALIGN_PARENT_LEFT);
            l2tContent.setLayoutParams(l2tParams);
        }
    }

    /**
     * Splits the race's legs into sports and transitions, keeping race order. Transitions are
     * shown only for exactly 3 legs with 2 transitions or 2 legs with 1. Any other mix with at
     * most 3 legs shows legs only, and more than 3 legs gives the empty layout. Example: 3 legs
     * and 1 transition yields 3 cells and no transition row; 4 legs yields nothing shown.
     */
    private Layout getLayoutForRace(final EventRacesModel.EventRaceSummary currentRace) {

        Layout layout;
        if (!currentRace.hasLegs()) {
            layout = new Layout();
        } else {
            int numLegs = 0;
            int numTransitions = 0;

            List<Integer> legIds = new LinkedList<>();
            List<Integer> transitionIds = new LinkedList<>();

            for (LegSummary legSummary : currentRace.legs) {
                if (legSummary.sportType == SportType.TRANSITION) {
                    numTransitions++;
                    transitionIds.add(legSummary.Id);
                } else {
                    numLegs++;
                    legIds.add(legSummary.Id);
                }
            }

            if ((numLegs == 3 && numTransitions == 2)
                    || (numLegs == 2 && numTransitions == 1)) {
                layout = new Layout(numLegs, numTransitions, legIds, transitionIds);
            } else if (numLegs <= 3) {
                // The transition ids are kept even though none are shown, so they still count when
                // layouts are compared.
                layout = new Layout(numLegs, 0, legIds, transitionIds);
            } else {
                layout = new Layout();
            }
        }
        return layout;
    }

    /**
     * Describes which cells to build. setLegs compares it with currentLayout to decide whether the
     * views must be rebuilt.
     */
    private static class Layout {
        public int legsDisplayed;
        public int transitionsDisplayed;


        public List<Integer> legIds;
        public List<Integer> transitionIds;

        public Layout() {
            this(0, 0, new LinkedList<Integer>(), new LinkedList<Integer>());
        }

        public Layout(final int legsDisplayed, final int transitionsDisplayed, final List<Integer> legIds, final List<Integer> transitionIds) {
            this.legsDisplayed = legsDisplayed;
            this.transitionsDisplayed = transitionsDisplayed;
            this.legIds = legIds;
            this.transitionIds = transitionIds;
        }

        /**
         * Compares both counts and both id lists element by element, so the same ids in another
         * order count as a different layout. It takes a Layout parameter, so it is an overload
         * chosen at compile time, called directly by setLegs.
         */
        public boolean equals(Layout other) {
            return legsDisplayed == other.legsDisplayed && transitionsDisplayed == other.transitionsDisplayed
                    && legIds.equals(other.legIds) && transitionIds.equals(other.transitionIds);
        }
    }

    /**
     * Divider drawable for the leg row: a thin grey line and, when transitions are shown, a filled
     * grey triangle at the foot of the bounds pointing up.
     */
    private class TopContainerSeparator extends Drawable {

        Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

        float triangleBottom;
        boolean drawTriangle;
        Path triangle;

        public TopContainerSeparator(final boolean drawTriangle) {

            this.drawTriangle = drawTriangle;

            paintFill.setStyle(Paint.Style.FILL);
            paintStroke.setStyle(Paint.Style.STROKE);

            paintFill.setColor(greyColor);
            paintStroke.setColor(greyColor);
            paintStroke.setStrokeWidth(DpConverter.dpToPx(1f));


            // The triangle is built around x = 0 with its apex at the top and its base 5dp lower
            // and 10dp wide, so translating to the bounds' left edge centres it on that edge.
            float triangleTop = 0;

            triangleBottom = DpConverter.dpToPx(5f);
            float triangleRight = DpConverter.dpToPx(5f);
            float triangleLeft = -triangleRight;

            triangle = new Path();
            triangle.moveTo(0, triangleTop);
            triangle.lineTo(triangleRight, triangleBottom);
            triangle.lineTo(triangleLeft, triangleBottom);
            triangle.lineTo(0, triangleTop);
        }

        @Override
        public void draw(final Canvas canvas) {

            // Logs the canvas size and the bounds at debug level on every draw.
            Log.d("MultiSportLegsView", String.format("draw separator canvas size = %s x %s", canvas.getWidth(), canvas.getHeight()));
            Log.d("MultiSportLegsView", String.format("draw separator canvas bounds = %s", getBounds()));

            Rect bounds = getBounds();

            float left = bounds.left;
            float top = bounds.top;
            float right = bounds.right;
            float bottom = bounds.bottom;

            // Insets the line by twice the triangle height at the top and three times at the
            // bottom; with a 5dp triangle that is 10dp and 15dp, which leaves room for the
            // triangle below the line.
            top += triangleBottom * 2;
            bottom -= triangleBottom * 3;

            canvas.drawLine(left, top, right, bottom, paintStroke);

            if (drawTriangle) {
                canvas.save();
                // Moves the origin so the triangle's base lies on the bottom edge of the bounds;
                // save and restore keep this shift from reaching later drawing on the same canvas.
                canvas.translate(bounds.left, bounds.bottom - triangleBottom);
                canvas.drawPath(triangle, paintFill);
                canvas.restore();
            }
        }

        /**
         * Alpha is ignored, so both paints keep drawing at their own full greyColor.
         */
        @Override
        public void setAlpha(final int alpha) {

        }

        /**
         * Colour filters are ignored as well.
         */
        @Override
        public void setColorFilter(final ColorFilter colorFilter) {

        }

        /**
         * Reported as translucent because the line and triangle cover only part of the bounds.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

}
