/*
 * Lets the user choose between showing speed and showing pace. The two option views are
 * highlighted from the stored setting when the view is created. A touch release on either option
 * clears both highlights, animates a colour reveal from the touch point on the touched option, and
 * saves the choice with snelheidInPace. Under an English default locale, the labels are replaced
 * with the imperial versions.
 */
package com.dornevik.eventapp.fragments.workout.setuprun;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;

import java.util.Locale;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.AnimationHelper;
import nl.sybelix.common.util.MathUtils;

public class WorkoutSetSpeedSettingFragment extends Fragment {
    private EventApp mApp;
    /**
     * Assigned in setSelector; onCreateView and the touch listener both use them to reset and
     * apply the highlight.
     */
    private View pace, speed;
    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        Activity activity = getActivity();
        if (activity != null) {
            // mApp is set only when an activity is present; onCreateView and the touch listener
            // call it without checking for null.
            mApp = (EventApp)activity.getApplication();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_setup_speed_fragment, container, false);
        // Must run before the highlight block below, because it assigns the pace and speed fields
        // that the block uses.
        setSelector(v);

        // Only the language code is compared, so every English locale gets the imperial labels,
        // whatever its region, and other languages keep the labels from the layout.
        if (Locale.getDefault().getLanguage().equals("en")) {
            String speed = getString(nl.sybelix.common.R.string.speed_imperial_withlabel);
            String pace = getString(nl.sybelix.common.R.string.pace_imperial_withlabel);
            TextView speedTextView = (TextView)v.findViewById(R.id.speed_text_view);
            TextView paceTextView = (TextView)v.findViewById(R.id.pace_text_view);
            speedTextView.setText(speed);
            paceTextView.setText(pace);
        }

        // Exactly one option starts highlighted: pace when the setting is true, otherwise speed.
        if (mApp.getSettings().showSnelheidInPace()) {
            pace.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View)pace.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else {
            speed.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View)speed.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }

        return v;
    }

    private void setSelector(View v) {
        pace = v.findViewById(R.id.workout_setup_speed_pace);
        speed = v.findViewById(R.id.workout_setup_speed_speed);

        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release does anything; every other action returns true so the view
                // keeps receiving the gesture up to ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pace.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View) pace.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);
                    speed.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View) speed.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    // The touch position, relative to the touched view, becomes the origin of the
                    // reveal animation.
                    int x = MathUtils.round(event.getX());
                    int y = MathUtils.round(event.getY());

                    AnimationHelper.animateRevealColorFromCoordinates(v, x, y, R.id.checkmark, getResources().getColor(R.color.colorPrimary));

                    // The touched view's id decides the stored setting; views with other ids
                    // change only the highlight.
                    switch (v.getId()) {
                        case R.id.workout_setup_speed_pace:
                            mApp.getSettings().snelheidInPace(true);
                            break;
                        case R.id.workout_setup_speed_speed:
                            mApp.getSettings().snelheidInPace(false);
                            break;
                    }

                    // Returning false on release leaves the event not consumed.
                    return false;
                }

                return true;
            }
        };

        this.speed.setOnTouchListener(listener);
        this.pace.setOnTouchListener(listener);
    }
}
