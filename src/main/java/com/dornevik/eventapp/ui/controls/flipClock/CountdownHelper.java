/*
 * Runs an Android CountDownTimer toward a target date. Once a second it splits the remaining time
 * into nine digits for a listener: three for days, then two each for hours, minutes and seconds.
 * setTargetDate stores the date and calls init, which cancels any running timer before starting a
 * new one, so each helper has at most one live timer. The listener is held through a
 * WeakReference, so callbacks are dropped once it has been collected.
 */
package com.dornevik.eventapp.ui.controls.flipClock;

import android.content.Context;
import android.os.CountDownTimer;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CountdownHelper {

    private CountDownTimer mCountDownTimer;
    private Date targetDate;
    private WeakReference<OnCountdownChangedListener> mWeakListener;

    public CountdownHelper(Context context, OnCountdownChangedListener listener) {
        this.mWeakListener = new WeakReference<OnCountdownChangedListener>(listener);
    }

    /**
     * targetDate must be set first; setTargetDate does that. A target at or before now gives a non-positive
     * duration, so the timer finishes at once.
     */
    public void init(){
        Date cdate = new Date(System.currentTimeMillis());
        // The remaining milliseconds are computed once, here. After that the timer counts down
        // from this value on its own.
        final long mInitialTime = targetDate.getTime() - cdate.getTime();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }


        mCountDownTimer = new CountDownTimer(mInitialTime, 1000) {
            final StringBuilder time = new StringBuilder();
            // This single array is refilled on every tick, so the listener receives the same
            // instance each second.
            int[] ints = new int[9];
            public void onFinish() {
                OnCountdownChangedListener listener = mWeakListener.get();
                if (listener != null) listener.handleCountdownFinished();
            }
            public void onTick(long millisUntilFinished) {
                time.setLength(0);
                // The long division already truncates. Example: 90,061,000 ms gives 1 day, 1 hour
                // (25 % 24), 1 minute and 1 second.
                int days = (int)Math.floor(millisUntilFinished / (1000 * 60 * 60 * 24));
                int hours = (int)Math.floor(millisUntilFinished / (1000 * 60 * 60)) % 24;
                int minutes = (int)Math.floor(millisUntilFinished / (1000 * 60)) % 60;
                int seconds = (int)Math.floor(millisUntilFinished / 1000) % 60;

                List<Integer> splitDays = digits(days);
                // Left-pads the day digits to three, so 7 days becomes [0, 0, 7]. Zero days gives
                // an empty list, which becomes [0, 0, 0].
                while(splitDays.size() < 3) {
                    splitDays.add(0, 0);
                }

                // Setting day digits
                ints[0] = splitDays.get(0);
                ints[1] = splitDays.get(1);
                ints[2] = splitDays.get(2);

                // Setting hour digits
                ints[3] = hours / 10;
                // Example: 14 hours gives the digits 1 and 4.
                ints[4] = hours % 10;

                // Setting minute digits
                ints[5] = minutes / 10;
                ints[6] = minutes % 10;

                //Setting second digits
                ints[7] = seconds / 10;
                ints[8] = seconds % 10;

                OnCountdownChangedListener listener = mWeakListener.get();
                if (listener != null) listener.handleCountdownChanged(ints);
            }
        }.start();
    }

    /** Splits an int into a list of its digits,
     *  digits(21) should be [2, 1]     */
    private List<Integer> digits(int i) {
        // Negative values use their absolute value. Zero gives an empty list, because the loop
        // never runs.
        if (i < 0) i = -i;
        List<Integer> digits = new LinkedList<Integer>();
        while (i > 0) {
            // Prepending each remainder puts the most significant digit first.
            digits.add(0, i % 10);
            i = i / 10;
        }
        return digits;
    }

    /**
     * The date must be non-null, because init reads it at once. Each call restarts the countdown
     * from the current time.
     */
    public void setTargetDate(Date targetDate) {
        this.targetDate = targetDate;
        this.init();
    }

    public interface OnCountdownChangedListener {

        void handleCountdownChanged(int[] timeLeft);

        void handleCountdownFinished();
    }
}
