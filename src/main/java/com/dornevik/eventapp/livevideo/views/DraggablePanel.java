/*
 * Makes a panel that grows from a small icon to full screen and shrinks back, driven by one
 * fraction `percent` (0 is collapsed, 1 is fully expanded). Touch-down records the start time and
 * point, each move turns vertical drag distance into a new percent, and release picks one of three
 * paths: a quick flick animates toward the flick's direction, a quick tap on the collapsed icon
 * starts the video and expands, and anything else snaps to the nearer end. resizePercent applies a
 * percent to the layout params and background, and the animation's end listener is the only place
 * that commits the collapsed state. Only the collapsed flag survives save and restore.
 */
package com.dornevik.eventapp.livevideo.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.dornevik.eventapp.util.AnimationListenerAdapter;
import com.dornevik.eventapp.util.Point;

import nl.jalnedex.projectx.events.R;

/**
 * Implements behavior when panel dragged grows and shrinks depending by distance covered
 * Panel expands to fill screen and collapses back to icon
 */
public class DraggablePanel extends FrameLayout {
    public static final String TAG = "DraggablePanel";
    public static final int EXPAND_ANIMATION_BASE_DURATION = 150;
    public static final int EXPAND_ANIMATION_PERCENT_DURATION = 150;
    /**
     * Background alpha at full expansion; resizePercent reaches it through percent to the fourth
     * power.
     */
    public static final int MAX_BG_ALPHA = 240;
    /**
     * A release within 200 ms of touch-down and at least 10 dp away from the start point counts as
     * a flick in similSwipe.
     */
    public static final long SIMIL_SWIPE_MAX_TIME = 200;
    public static final int SIMIL_SWIPE_MIN_DISTANCE_DP = 10;

    public DraggablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggablePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The screen size is the 100% size; it starts from the display metrics and can be replaced
     * through setScreenSize.
     */
    private float screenW, screenH;
    private float collapsedW, collapsedH;
    private float margin;

    /**
     * collapsed changes only when a resize animation ends or state is restored; animating blocks
     * all touch handling until that end.
     */
    private boolean collapsed = true;
    private boolean dragging = false;
    private boolean animating = false;

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);

        // determine exact screen size
        screenW = getContext().getResources().getDisplayMetrics().widthPixels;
        screenH = getContext().getResources().getDisplayMetrics().heightPixels;

        Resources r = getResources();
        // setCollapsedSize also runs resizePercent at percent 0; before layout params exist, that
        // only sets a fully transparent background.
        setCollapsedSize(
                r.getDimensionPixelSize(nl.jalnedex.projectx.events.R.dimen.draggable_panel_collapsed_icon_width),
                r.getDimensionPixelSize(nl.jalnedex.projectx.events.R.dimen.draggable_panel_collapsed_icon_height));

        margin = getContext().getResources().getDimensionPixelSize(nl.jalnedex.projectx.events.R.dimen.draggable_panel_margin);

        // calculate similSwipe min distance
        similSwipeMinDistancePx = SIMIL_SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
    }


    public void setCollapsedSize(int w, int h) {
        Log.d(TAG, String.format("setCollapsedSize() %s x %s", w, h));
        collapsedW = w;
        collapsedH = h;
        // Re-applies the current percent so the new minimum size takes effect at once.
        resizePercent(percent);
    }

    public void setScreenSize(float w, float h) {
        Log.d(TAG, String.format("setScreenSize() %s x %s", w, h));
        screenW = w;
        screenH = h;
        resizePercent(percent);
    }

    private OnStateChangeListener onStateChangeListener = null;
    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Intercepting while collapsed sends the whole gesture to onTouchEvent; when expanded,
     * children see events first.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return collapsed; // block any touch event to child components when collapsed
    }

    private Point draggingStartPoint;
    private long draggingStartTime;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent()");

        if (animating) {
            return true; // do not handle any event when animating
        }

        boolean isSimilSwipe = false;
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The time is recorded even in click-only mode, because the tap check on release
                // needs it.
                draggingStartTime = System.currentTimeMillis();
                if(!onlyHandleClick) {
                    dragging = true;
                    draggingStartPoint = new Point(event.getRawX(), event.getRawY());
                    if(onStateChangeListener != null) {
                        onStateChangeListener.onTouch();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release within 250 ms of touch-down counts as a tap.
                final boolean isGoodTimingForClick = System.currentTimeMillis() - draggingStartTime < 250;
                if (dragging && !onlyHandleClick) {
                    // The flick check runs first; when it matches, similSwipe has already started
                    // its own animation and the tap and snap branches are skipped.
                    if (!(isSimilSwipe = similSwipe(event.getRawX(), event.getRawY()))) {
                        // expand when icon clicked
                        if (collapsed && isGoodTimingForClick) {
                            // start the video before expanding
                            ((VideoStreamingView)findViewById(R.id.video_streaming_view)).play();
                            expand();
                        }
                        else {
                            // Otherwise the panel snaps to whichever end is nearer.
                            startResizeAnimation();
                        }
                    }

                    dragging = false;
                    // Each branch above has started an animation, and its end listener clears this
                    // flag.
                    animating = true;
                }
                else if(onlyHandleClick && isGoodTimingForClick) {
                    // In click-only mode no resizing happens; a quick release is only reported to
                    // the listener.
                    onStateChangeListener.onOnlyHandledClickClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!onlyHandleClick) {
                    // calcPercent stores a new percent only when the drag value is in range;
                    // resizePercent then runs with whatever percent holds, so out-of-range moves
                    // keep the last size.
                    if (dragging && calcPercent(draggingStartPoint.diff(event.getRawX(), event.getRawY()))) {}
                    resizePercent(percent);
                }
                break;
        }
        return true;
    }

    private boolean onlyHandleClick = false;
    public void setOnlyHandleClick(boolean onlyHandleClick) {
        this.onlyHandleClick = onlyHandleClick;
    }

    private float similSwipeMinDistancePx;
    private boolean similSwipe(float x, float y) {
        // Slow releases are never flicks, however far the finger moved.
        if(System.currentTimeMillis() - draggingStartTime > SIMIL_SWIPE_MAX_TIME) {
            return false;
        }

        double distance = Math.sqrt(
                Math.pow(x - draggingStartPoint.x, 2) +
                        Math.pow(y - draggingStartPoint.y, 2)
        );
        if(distance < similSwipeMinDistancePx) {
            return false;
        }

        Log.d(TAG, "similSwipe()");

        // Raw y grows downward, so a positive angle means the finger moved up; a straight 50 px
        // upward move gives atan2(50, 0) of about 1.57 and expands, and a straight downward move
        // gives about -1.57 and collapses.
        double angle = Math.atan2(draggingStartPoint.y - y, draggingStartPoint.x - x);
        boolean isToExpanded = false;
        if(angle > 0 && angle < 2.5) {
            isToExpanded = true;
        }

        if(isToExpanded) {
            startResizeAnimation(false);
        }
        else {
            startResizeAnimation(true);
        }

        return true;
    }


    /**
     * Full screen view percentage
     */
    public float getPercent() {
        return percent;
    }
    private float percent = 0f; 
    /**
     * Calculate percent size depending by drag distance
     */
    private boolean calcPercent(Point p) {
        // For example, with screenH 2000 and a drag of 500 px, perc is 0.325.
        float perc = (p.y/screenH)*1.3f;
        if(collapsed) {
            // must be between 0% and 100%
            if(perc >= 0 && perc <= 1) {
                percent = perc;
                return true;
            }
        }
        else {
            // start from 100%, can go only down
            if(perc <= 0) {
                // From expanded, a perc of -0.325 gives percent 0.675.
                percent = 1f + perc;
                return true;
            }
        }
        return false;
    }

    /**
     * Start Expand/Collapse Animation
     */

    private void startResizeAnimation() {
        // A percent of exactly 0.5 goes to expanded.
        startResizeAnimation((percent < 0.5f));
    }

    private void startResizeAnimation(final boolean toCollapsed) {
        final float startPercent = percent;
        // animationPercent is the signed distance to the target; collapsing from 0.3 gives -0.3,
        // and expanding from 0.3 gives 0.7.
        final float animationPercent = toCollapsed? -startPercent : (1f - startPercent);
        Log.d(TAG, String.format("startResizeAnimation() animationPercent = %.2f", animationPercent));
        Animation resizeAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // Frames pass the value as a parameter, which hides the field, so the field
                // percent keeps its start value until the animation ends.
                float currentPercent = startPercent + (animationPercent * interpolatedTime);
                resizePercent(currentPercent);
            }
        };
        resizeAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;

                collapsed = toCollapsed;
                // Snapping to exactly 0 or 1 makes the next drag or snap start from a clean end.
                percent = toCollapsed ? 0 : 1f;

                if(onStateChangeListener != null) {
                    if(collapsed) {
                        onStateChangeListener.onCollapsed();
                    }
                    else {
                        onStateChangeListener.onExpanded();
                    }
                }
            }
        });
        resizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Duration grows with the distance to travel: 150 + 150 * 0.3 = 195 ms for a 0.3 move, and
        // 300 ms for a full one.
        resizeAnimation.setDuration((long)(EXPAND_ANIMATION_BASE_DURATION + (EXPAND_ANIMATION_PERCENT_DURATION * Math.abs(animationPercent))));
        startAnimation(resizeAnimation);
    }

    /**
     * Resize panel depending on percent full screen
     */
    private void resizePercent(float percent) {
        // calc new
        float newW = Math.max(screenW * percent, collapsedW);
        // Width and height are never smaller than the collapsed icon, so low percents keep the
        // icon size.
        float newH = Math.max(screenH * percent, collapsedH);
        // The bottom and right margins shrink linearly from margin at 0 to zero at 1.
        int newBottomMargin = (int)(margin * (1 - percent));

        // apply to layout
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Without layout params, which is usual before the view is attached, only the background
        // and the listener are updated.
        if(lp != null) {
            lp.width = (int) newW;
            lp.height = (int) newH;
            lp.bottomMargin = newBottomMargin;
            lp.rightMargin = newBottomMargin;
            setLayoutParams(lp);

            Log.d(TAG, String.format("resizePercent() new size = %s x %s", newW, newH));
        }

        // set bg alpha
        int alpha = (int)((Math.pow(percent, 4)) * MAX_BG_ALPHA) * 16777216;
        // The alpha is percent^4 scaled to 0 to 240, then multiplied by 2^24 to move it into the
        // top byte with black RGB; 0.5 gives 15, so 0x0F000000. A value of 240 wraps to a negative
        // int but keeps the bits 0xF0000000.
        setBackgroundColor(alpha);

        // notify to listeners
        if(onStateChangeListener != null) {
            // Called on every resize, including each animation frame, with the value being
            // applied.
            onStateChangeListener.onPercentageChange(percent);
        }
    }


    public boolean isCollapsed() {
        return collapsed;
    }

    public void collapse() {
        // Animates from the current percent; unlike onTouchEvent, this does not check animating.
        startResizeAnimation(true);
    }

    public void expand() {
        startResizeAnimation(false);
    }

    /**
     * onTouch fires on touch-down in drag mode, and onOnlyHandledClickClick fires only in
     * click-only mode.
     */
    public interface OnStateChangeListener {
        public void onTouch();
        public void onExpanded();
        public void onCollapsed();
        public void onPercentageChange(float percentage);
        public void onOnlyHandledClickClick();
    }


    /**
     * Save / Restore instance state
     */

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the collapsed flag is saved; a half-dragged percent is not kept.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.collapsed = collapsed;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.collapsed = ss.collapsed;
        // A collapsed restore leaves percent as it is; an expanded restore resizes to full size
        // right away.
        if(!this.collapsed) { // restore size taken
            percent = 1f;
            resizePercent(percent);
        }
        Log.d(TAG, String.format("onRestoreInstanceState() collapsed = %s", collapsed));
    }

    /**
     * Writes the collapsed flag as an int after the parent state; the Parcel constructor reads it
     * back in the same order.
     */
    static class SavedState extends View.BaseSavedState {
        boolean collapsed;

        SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
            this.collapsed = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(collapsed? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
