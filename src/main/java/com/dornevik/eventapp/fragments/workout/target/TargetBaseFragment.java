/*
 * Base class for the target display fragments. It stores the EventApp when attached, and stays
 * subscribed to ActivitySubscriptionManager from onCreate until onDestroy, which includes time
 * when no view exists. Every resume calls prepareTraining. Each updateDisplay callback runs
 * updateTarget and then updatePossibleTrainingPlanWorkout. The other listener callbacks do nothing
 * here, and subclasses may override them, as the simple countdown does with
 * clearAndRemoveAllSessionData.
 */
package com.dornevik.eventapp.fragments.workout.target;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.activities.BaseActivity;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.ActivitySubscriptionManager;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.interfaces.ActivityActivityListener;

public abstract class TargetBaseFragment extends Fragment implements ActivityActivityListener {
    /**
     * Set only if a host activity exists in onAttach; subclasses dereference it in every update.
     */
    protected EventApp mApp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires a BaseActivity host and throws ClassCastException otherwise.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            mApp = (EventApp) activity.getApplication();
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for activity updates.
        ActivitySubscriptionManager.getInstance().subscribe(this);
    }

    public void onResume() {
        super.onResume();

        // Runs on every resume, which follows onCreateView, so subclasses can rely on their views
        // here.
        prepareTraining();
    }

    public void onDestroy() {
        super.onDestroy();

        // Remove registration for activity updates.
        ActivitySubscriptionManager.getInstance().unsubscribe(this);
    }

    @Override
    public void createMapPin(IntervalBucket bucket) {
    }

    @Override
    public void updateGpsSignal(BaseApplication app) {
    }

    @Override
    public void updateDisplay() {
        // The target is updated before the training-plan hook on each display refresh.
        updateTarget();
        updatePossibleTrainingPlanWorkout();
    }

    @Override
    public void onStatusMessageChanged() {
    }

    @Override
    public void onSignalReceived(Location l) {
    }

    @Override
    public void locationChanged(Location location) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void updateLiveTab() {
    }

    @Override
    public void pushTestData(Activity activity, String fileName) {
    }

    @Override
    public void clearAndRemoveAllSessionData() {
    }

    /**
     * Called on every resume to set up the display for the current target.
     */
    public abstract void prepareTraining();

    /**
     * Called on every display update to refresh progress.
     */
    public abstract void updateTarget();

    public abstract void updatePossibleTrainingPlanWorkout();
}
