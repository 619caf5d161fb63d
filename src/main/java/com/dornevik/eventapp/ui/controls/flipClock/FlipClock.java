/*
 * A countdown view that shows nine flip-card digit images, for days, hours, minutes and seconds,
 * from the control_flipclock layout. CountdownHelper delivers each tick as nine digits, and
 * getCountdownDrawables maps each digit to an animation drawable resource. Only slots whose
 * resource differs from the previous tick get the new image and a restarted animation, so
 * unchanged digits do not replay their flip. When the countdown ends, the view with id
 * countdown_timer is hidden.
 */
package com.dornevik.eventapp.ui.controls.flipClock;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import nl.jalnedex.projectx.events.R;

public class FlipClock extends BaseLinearLayoutClock {

        /**
         * The keys run from 0 to 9. Any other key returns null, which throws when the
         * int-returning helpers unbox it.
         */
        public final static Map<Integer, Integer> mod10DigitToDrawable = new HashMap<>();
        static {
            mod10DigitToDrawable.put(0, R.drawable.flip_9_0);
            mod10DigitToDrawable.put(1, R.drawable.flip_0_1);
            mod10DigitToDrawable.put(2, R.drawable.flip_1_2);
            mod10DigitToDrawable.put(3, R.drawable.flip_2_3);
            mod10DigitToDrawable.put(4, R.drawable.flip_3_4);
            mod10DigitToDrawable.put(5, R.drawable.flip_4_5);
            mod10DigitToDrawable.put(6, R.drawable.flip_5_6);
            mod10DigitToDrawable.put(7, R.drawable.flip_6_7);
            mod10DigitToDrawable.put(8, R.drawable.flip_7_8);
            mod10DigitToDrawable.put(9, R.drawable.flip_8_9);
        }

        /**
         * Expects CountdownHelper's digit order: indexes 0 to 2 are days, 3 and 4 hours, 5 and 6
         * minutes, 7 and 8 seconds. Hours always use the non-24-hour rules. The tens digits of
         * minutes and seconds go through getMinute0Drawable, because those digits only run from 0
         * to 5.
         */
        public static int[] getCountdownDrawables(int[] digits) {
            int drawables[] = {
                getDayDrawable(digits[0]),
                getDayDrawable(digits[1]),
                getDayDrawable(digits[2]),
                getHour0Drawable(false, digits[3]),
                getHour1Drawable(false, digits[3], digits[4]),
                getMinute0Drawable(digits[5]),
                mod10DigitToDrawable.get(digits[6]),
                getMinute0Drawable(digits[7]),
                mod10DigitToDrawable.get(digits[8])
            };
            return drawables;
        }

        public static int getDayDrawable(int number) {
            return mod10DigitToDrawable.get(number);
        }

        /**
         * A tens digit of 0 gets its own resource, which depends on the mode. All other values
         * come from the shared map.
         */
        public static int getHour0Drawable(boolean twentyFourHour, int hour0) {
            return twentyFourHour && hour0 == 0 ? R.drawable.flip_2_0 :
                   !twentyFourHour && hour0 == 0 ? R.drawable.flip_1_0 :
                   /* all others */ mod10DigitToDrawable.get(hour0);
        }

        /**
         * In 24-hour mode any units digit of 0 gets its own resource. Otherwise only hour digits 0
         * then 1 do. Example: (false, 0, 1) gives flip_2_1, while (false, 1, 1) falls through to
         * the map.
         */
        public static int getHour1Drawable(boolean twentyFourHour, int hour0, int hour1) {
            return twentyFourHour && hour1 == 0 ? R.drawable.flip_3_0 :
                   !twentyFourHour && hour0 == 0 && hour1 == 1 ? R.drawable.flip_2_1 :
                   /* all others */ mod10DigitToDrawable.get(hour1);
        }

        /**
         * The tens digits of minutes and seconds run from 0 to 5, so a zero gets its own resource
         * instead of the map's entry.
         */
        public static int getMinute0Drawable(int minute0) {
            return minute0 == 0 ? R.drawable.flip_5_0 : mod10DigitToDrawable.get(minute0);
        }

        private ImageView day0;
        private ImageView day1;
        private ImageView day2;
        private ImageView hour0;
        private ImageView hour1;
        private ImageView minute0;
        private ImageView minute1;
        private ImageView second0;
        private ImageView second1;
        /**
         * The resource ids shown on the previous tick, in the same order as getCountdownDrawables.
         * It is null until the first tick, so every slot is set then.
         */
        private int[] mLastUsedAnimation;

        /**
         * The base constructor has already built the helper, but no date is set yet. So no tick
         * can arrive before init has found the digit views.
         */
        public FlipClock(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with this as the root, so the layout's views become children of this
            // LinearLayout.
            View rootView = inflater.inflate(R.layout.control_flipclock, this);
            day0 = (ImageView) rootView.findViewById(R.id.dcDay0);
            day1 = (ImageView) rootView.findViewById(R.id.dcDay1);
            day2 = (ImageView) rootView.findViewById(R.id.dcDay2);
            hour0 = (ImageView) rootView.findViewById(R.id.dcHour0);
            hour1 = (ImageView) rootView.findViewById(R.id.dcHour1);
            minute0 = (ImageView) rootView.findViewById(R.id.dcMinute0);
            minute1 = (ImageView) rootView.findViewById(R.id.dcMinute1);
            second0 = (ImageView) rootView.findViewById(R.id.dcSecond0);
            second1 = (ImageView) rootView.findViewById(R.id.dcSecond1);
        }

        @Override
        public void handleCountdownChanged(int[] timeLeft) {
            int[] drawables = getCountdownDrawables(timeLeft);

            // Each of the nine blocks below follows one pattern. It compares the new resource id
            // with the previous tick's, and only when they differ sets the image and starts its
            // animation.
            try {
                // Day Day Day : Hour Hour : Minute Minute : Second Second

                // Only run the animation Drawable at a certain position, if the
                // drawable has changed

                if(mLastUsedAnimation == null || mLastUsedAnimation[0] != drawables[0]) {
                    day0.setImageResource(drawables[0]);
                    // run the animation
                    startAnimation(day0);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[1] != drawables[1]) {
                    day1.setImageResource(drawables[1]);
                    // run the animation
                    startAnimation(day1);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[2] != drawables[2]) {
                    day2.setImageResource(drawables[2]);
                    // run the animation
                    startAnimation(day2);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[3] != drawables[3]) {
                    hour0.setImageResource(drawables[3]);
                    // run the animation
                    startAnimation(hour0);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[4] != drawables[4]) {
                    hour1.setImageResource(drawables[4]);
                    // run the animation
                    startAnimation(hour1);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[5] != drawables[5]) {
                    minute0.setImageResource(drawables[5]);
                    // run the animation
                    startAnimation(minute0);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[6] != drawables[6]) {
                    minute1.setImageResource(drawables[6]);
                    // run the animation
                    startAnimation(minute1);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[7] != drawables[7]) {
                    second0.setImageResource(drawables[7]);
                    // run the animation
                    startAnimation(second0);
                }

                if(mLastUsedAnimation == null || mLastUsedAnimation[8] != drawables[8]) {
                    second1.setImageResource(drawables[8]);
                    // run the animation
                    startAnimation(second1);
                }

            } catch (Exception e) {
                // failures while setting the images are ignored
            }

            // set this array, to determine, which drawables have been set again
            mLastUsedAnimation = drawables;
        }

        /**
         * Hides only the countdown_timer view among this view's descendants. The digit images keep
         * their last frames.
         */
        @Override
        public void handleCountdownFinished() {
            findViewById(R.id.countdown_timer).setVisibility(View.GONE);
        }

        private void startAnimation(ImageView iv) {
            // Starts the animation on a later pass of the UI message queue, not inside the tick
            // callback. The cast expects every digit resource to be an AnimationDrawable.
            iv.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable frameAnimation
                            = (AnimationDrawable) iv.getDrawable();
                    // An ImageView with no drawable is skipped.
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }
                }
            });
        }
    }
