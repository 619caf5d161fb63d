/*
 * Lets the user pick how a run's splits are grouped, by time (1, 5 or 10 minutes) or by distance
 * (yards and miles when the default language is English, metres and kilometres otherwise).
 * onCreateView finds the six selector views, relabels them for English and highlights the one
 * matching the stored audio coach interval. A touch release on a selector repaints the group,
 * calls selectInterval and sets "reloadsplits" in shared preferences. selectInterval saves the new
 * setting and queues a RebuildTableTask, which resets the shared IntervalCalculator in the
 * background and replays the run's recorded data points into it. pendingRebuilds and the
 * calculator's isRebuilding flag track the queued tasks.
 */
package com.dornevik.eventapp.fragments.workout.setuprun;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornevik.eventapp.EventApp;

import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.util.AnimationHelper;
import nl.sybelix.common.util.MathUtils;

public class WorkoutSetSplitFragment extends Fragment {
    private EventApp mApp;
    private Context mContext;
    private IntervalCalculator intervalCalculator;
    /**
     * Counts RebuildTableTask runs started but not yet through onPostExecute; while it is above
     * zero, pendingType and pendingValue hold the latest requested interval and are compared
     * instead of the calculator's own values.
     */
    private int pendingRebuilds;
    private int pendingType;
    private int pendingValue;

    private View halfKm;
    private View oneKm;
    private View fiveKm;
    private View oneMin;
    private View fiveMin;
    private View tenMin;

    @Override
    public void onAttach(Context context) {
        // Keeps the application for its run data and settings, which onCreateView and
        // RebuildTableTask read; mApp is only assigned when getActivity() returns an activity.
        super.onAttach(context);
        Activity activity = getActivity();
        if (activity != null) {
            mApp = (EventApp) activity.getApplication();
        }
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.workout_select_target_split_fragment, container, false);
        // The calculator comes from the application's run data rather than being created here, so
        // every rebuild acts on that shared instance.
        intervalCalculator = mApp.getRunData().getIntervalCalculator();
        // Must run before the highlighting below, which reads the six view fields this call
        // assigns.
        setSplitsSelectors(v);

        // English labels the distance selectors in yards and miles, matching the setting strings
        // and metre values the touch listener picks for the same locale.
        if (Locale.getDefault().getLanguage().equals("en")) {
            ((TextView) v.findViewById(R.id.text_view_distance_small)).setText("500 yd");
            ((TextView) v.findViewById(R.id.text_view_distance_meidum)).setText("1 mi");
            ((TextView) v.findViewById(R.id.text_view_distance_big)).setText("5 mi");
        }
        // The stored interval picks which selector starts highlighted; a metric and an imperial
        // string map to the same distance view, so "1mi" lights oneKm. A value matching no branch
        // leaves every selector plain.
        String selectedInterval = mApp.getSettings().getAudioCoachInterval();
        if(mApp.getSettings().getAudioCoachInterval().equals("1min")){
            oneMin.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) oneMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        } else if(mApp.getSettings().getAudioCoachInterval().equals("5min")){
            fiveMin.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) fiveMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        else if(mApp.getSettings().getAudioCoachInterval().equals("10min")){
            tenMin.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) tenMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        else if(selectedInterval.equals("500m") || selectedInterval.equals("500yd")){
            halfKm.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) halfKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        else if(selectedInterval.equals("1km") || selectedInterval.equals("1mi")){
            oneKm.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) oneKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        else if(selectedInterval.equals("5km") || selectedInterval.equals("5mi")){
            fiveKm.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            ((View) fiveKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
        }
        return v;

    }

    /**
     * Binds the six selector fields and gives them one shared touch listener that tells them apart
     * by view id.
     */
    private void setSplitsSelectors(View view){
        oneMin = view.findViewById(R.id.workout_select_target_split_minute);
        fiveMin = view.findViewById(R.id.workout_select_target_split_5_minutes);
        tenMin = view.findViewById(R.id.workout_select_target_split_10_minutes);

        halfKm = view.findViewById(R.id.workout_select_target_split_500_meters);
        oneKm = view.findViewById(R.id.workout_select_target_split_1000_meters);
        fiveKm = view.findViewById(R.id.workout_select_target_split_5000_meters);



        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a release clears and reselects; other actions are consumed by returning
                // true.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Every selector is reset to white with its checkmark hidden, so only the
                    // touched one ends up marked; each checkmark is found through its selector's
                    // parent.
                    oneMin.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View)oneMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    fiveMin.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View)fiveMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    tenMin.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View)tenMin.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    halfKm.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View)halfKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    oneKm.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View) oneKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    fiveKm.setBackgroundColor(getResources().getColor(nl.sybelix.common.R.color.white));
                    ((View) fiveKm.getParent()).findViewById(R.id.checkmark).setVisibility(View.GONE);

                    // Touch coordinates are rounded and passed with the checkmark id and primary
                    // color to AnimationHelper to mark the touched view.
                    int cx = MathUtils.round(event.getX());
                    int cy = MathUtils.round(event.getY());

                    int checkmarkIconResId = R.id.checkmark;
                    int primaryColor = getResources().getColor(R.color.colorPrimary);

                    AnimationHelper.animateRevealColorFromCoordinates(v, cx, cy, checkmarkIconResId, primaryColor);

                    // For English the distances are 500 yd, 1 mi and 5 mi, and selectInterval
                    // receives their metre values 457, 1609 and 8047; otherwise it gets 500, 1000
                    // and 5000 metres.
                    String distanceSmall = Locale.getDefault().getLanguage().equals("en") ? "500yd" : "500m";
                    String distanceMedium = Locale.getDefault().getLanguage().equals("en") ? "1mi" : "1km";
                    String distanceBig = Locale.getDefault().getLanguage().equals("en") ? "5mi" : "5km";
                    int distanceSmallMeters = Locale.getDefault().getLanguage().equals("en") ? 457 : 500;
                    int distanceMediumMeters = Locale.getDefault().getLanguage().equals("en") ? 1609 : 1000;
                    int distanceBigMeters = Locale.getDefault().getLanguage().equals("en") ? 8047 : 5000;
                    int id = v.getId();
                    // Type 0 is time with the value in seconds (60, 300, 600); type 1 is distance
                    // in metres.
                    if (id == R.id.workout_select_target_split_minute) {
                        selectInterval(0, 60, "1min");
                    } else if (id == R.id.workout_select_target_split_5_minutes) {
                        selectInterval(0, 300, "5min");
                    } else if (id == R.id.workout_select_target_split_10_minutes) {
                        selectInterval(0, 600, "10min");
                    } else if (id == R.id.workout_select_target_split_500_meters) {
                        selectInterval(1, distanceSmallMeters, distanceSmall);
                    } else if (id == R.id.workout_select_target_split_1000_meters) {
                        selectInterval(1, distanceMediumMeters, distanceMedium);
                    } else if (id == R.id.workout_select_target_split_5000_meters) {
                        selectInterval(1, distanceBigMeters, distanceBig);
                    }

                    // The flag is set after every release, whether or not selectInterval queued a
                    // rebuild.
                    getActivity().getSharedPreferences("asd", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("reloadsplits", true)
                            .apply();

                    // Returning false on release lets the view's own touch handling see the event
                    // too.
                    return false;
                }
                return true;
            }
        };

        oneMin.setOnTouchListener(touchListener);
        fiveMin.setOnTouchListener(touchListener);
        tenMin.setOnTouchListener(touchListener);
        halfKm.setOnTouchListener(touchListener);
        oneKm.setOnTouchListener(touchListener);
        fiveKm.setOnTouchListener(touchListener);
    }

    /**
     * Compares against the latest queued request while rebuilds are pending, else against the
     * calculator, so repeated taps on one selector queue nothing. Example: calculator on type 0,
     * value 60; tapping 5 minutes queues (0, 300); tapping it again before that task ends compares
     * with pendingType 0 and pendingValue 300 and does nothing.
     */
    private void selectInterval(final int intervalType, int intervalValue, String intervalSettingValue) {
        int currentType = pendingRebuilds > 0 ? pendingType : intervalCalculator.getIntervalType();
        float currentValue = pendingRebuilds > 0 ? pendingValue : intervalCalculator.getIntervalValue();
        if (intervalType != currentType || intervalValue != currentValue) {
            // Stays true until the last queued RebuildTableTask finishes. It is cleared in
            // onPostExecute, on the main thread.
            intervalCalculator.isRebuilding = true;
            pendingRebuilds++;
            pendingType = intervalType;
            pendingValue = intervalValue;

            // The setting string is only saved when a rebuild is queued, that is when the
            // selection differs.
            mApp.getSettings().setAudioCoachInterval(intervalSettingValue);

            RebuildTableTask task = new RebuildTableTask(intervalType, intervalValue);
            // execute() without an executor uses AsyncTask's default serial executor, so queued
            // rebuilds apply one after another in tap order.
            task.execute();
        }
    }

    /**
     * Applies one interval choice to the calculator off the main thread, then balances the pending
     * counter on the main thread.
     */
    private class RebuildTableTask extends AsyncTask {
        private final int intervalType;
        private final int intervalValue;

        RebuildTableTask(int intervalType, int intervalValue) {
            this.intervalType = intervalType;
            this.intervalValue = intervalValue;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The type switch comes first, reloading the registration's exercises when present,
            // before the checkpoint and value are set.
            switchToIntervalType(intervalType);

            // Type 0 is time based, otherwise distance based
            if (intervalType == 0) {
                // prevCheckpoint restarts at the run's current running time or distance, in the
                // unit the new type measures.
                intervalCalculator.getState().prevCheckpoint = mApp.getRunData().getRunningTime();
            } else {
                intervalCalculator.getState().prevCheckpoint = mApp.getRunData().getDistance();
            }

            intervalCalculator.setIntervalValue(intervalValue);
            // Replays the recorded data into the calculator under the new type and value.
            rebuildTable();
            return true;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, as selectInterval does, so the counter changes only there;
            // isRebuilding is cleared only when the last queued task finishes.
            pendingRebuilds--;
            if (pendingRebuilds == 0) {
                intervalCalculator.isRebuilding = false;
            }
            super.onPostExecute(o);
        }
    }

    /**
     * Empties the calculator and replays copies of the recorded data points, injecting each
     * IntervalBucket from tussenTijdList just before the first data point whose tijdInSecondes is
     * later than its startTime.
     */
    private void rebuildTable() {
        intervalCalculator.clear(true);

        List<DataPoint> dataPointList = DataPointSafe.getCopyOfDataPoints();
        List<IntervalBucket> tussenTijdList = DataPointSafe.getCopyOfTussentijden();

        // The index carries across data points, so each bucket is injected at most once and in
        // list order, and the inner loop stops at the first bucket not earlier than the point.
        // Example: buckets at 10 and 70, points at 5, 30, 80: none goes in before 5, the first
        // before 30, the second before 80. Buckets starting at or after the last point's time are
        // never injected.
        int nextIndexVanTussentijdToegevoegd = 0;
        for (DataPoint point : dataPointList) {
            for (; nextIndexVanTussentijdToegevoegd < tussenTijdList.size(); nextIndexVanTussentijdToegevoegd++) {
                if (tussenTijdList.get(nextIndexVanTussentijdToegevoegd).startTime < point.tijdInSecondes) {
                    DataPointSafe.injectTussentijdInIntervalList(tussenTijdList.get(nextIndexVanTussentijdToegevoegd));
                } else {
                    break;
                }
            }
            intervalCalculator.updateTable(point, true);
        }
    }

    private void switchToIntervalType (int newIntervalType)
    {
        // When the run data has a registration with exercises, its Oefeningen list is loaded into
        // the calculator as intervals before the type is set.
        if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasOefeningen())
        {
            intervalCalculator.initOefeningenAlsIntervallen(mApp.getRunData().getInschrijving().Oefeningen, true);
        }
        intervalCalculator.setIntervalType(newIntervalType);
    }

}
