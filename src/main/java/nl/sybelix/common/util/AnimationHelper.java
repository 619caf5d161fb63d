package nl.sybelix.common.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

    /**
     * Fades the button in (show) or out; it is VISIBLE during the animation and GONE after fading
     * out. Nothing happens when it already has the wanted visibility.
     */
    public static void animateFinishButton(Activity activity, final View button, final boolean show) {
        if (show == (button.getVisibility() == View.VISIBLE)) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(activity, show ? android.R.anim.fade_in : android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                button.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        button.setVisibility(View.VISIBLE);
        button.startAnimation(animation);
    }

    /**
     * Marks view as selected: its background becomes color, revealed in a growing circle from
     * (x, y) in view coordinates, and the checkmark with checkmarkId beside it (in the view's
     * parent) is shown. Without circular reveal (before Android 5) the colour is set at once.
     */
    public static void animateRevealColorFromCoordinates(View view, int x, int y, int checkmarkId, int color) {
        View parent = (View) view.getParent();
        final View checkmark = parent != null ? parent.findViewById(checkmarkId) : view.findViewById(checkmarkId);

        view.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.isAttachedToWindow()) {
            float radius = (float) Math.hypot(Math.max(x, view.getWidth() - x), Math.max(y, view.getHeight() - y));
            Animator reveal = ViewAnimationUtils.createCircularReveal(view, x, y, 0, radius);
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (checkmark != null) {
                        checkmark.setVisibility(View.VISIBLE);
                    }
                }
            });
            reveal.start();
        } else if (checkmark != null) {
            checkmark.setVisibility(View.VISIBLE);
        }
    }
}
