/*
 * Delivers every touch event to every child, in index order and whether or not an earlier child
 * handled it, so views stacked in the same area can all react to one gesture. The event is passed
 * unchanged in this layout's coordinates with no per-child offset, so children that read raw
 * screen coordinates see correct positions.
 */
package com.dornevik.eventapp.livevideo.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Overridden layout to ensure over all dispatched motion event to all childs
 */
public class OverDispatcherFrameLayout extends FrameLayout {
    public OverDispatcherFrameLayout(Context context) {
        super(context);
    }

    public OverDispatcherFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverDispatcherFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public OverDispatcherFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for(int i=0; i < getChildCount(); i++) {
            Log.d("OverDispatcherFrameLay", String.format("dispatch touch event to %s", getChildAt(i).getClass().getSimpleName()));
            // The child's return value is ignored, so each child still gets the event.
            getChildAt(i).dispatchTouchEvent(ev);
        }
        // Returning true claims every gesture for this layout, so later events in the gesture keep
        // coming here.
        return true;
    }
}
