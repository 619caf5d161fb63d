/*
 * A LinearLayout base for countdown displays. It owns a CountdownHelper with itself as the
 * listener, so subclasses supply the tick and finish callbacks. setDate restarts the countdown
 * toward a new target.
 */
package com.dornevik.eventapp.ui.controls.flipClock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Date;

public abstract class BaseLinearLayoutClock extends LinearLayout implements CountdownHelper.OnCountdownChangedListener {

    private final CountdownHelper countdownHelper;

    public BaseLinearLayoutClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        countdownHelper = new CountdownHelper(context, this);
    }

    public void setDate(Date date) {
        countdownHelper.setTargetDate(date);
    }
}
