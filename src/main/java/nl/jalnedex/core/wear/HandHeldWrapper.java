/*
 * Connects the activity view model to the wearable side through the default EventBus, and init
 * must run before any handler, because each handler uses mApp or mViewModel. On every timer tick,
 * a listener copies the current run values plus interval or exercise progress into a
 * WearActivityDataEvent and posts it for HandHeldService to send. Commands from the watch arrive
 * as WearMessageEvent strings and drive start, pause, stop, online save or starting
 * TrackActivityService. Heart-rate events update a cached value that counts as fresh for 60
 * seconds. WearEnabledEvent and NoSubscriberEvent attach and detach the tick listener.
 */
package nl.jalnedex.core.wear;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import nl.jalnedex.solvorio.commands.CommandListener;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.InschrijvingOefening;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.IntervalCalculator;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.interfaces.events.WearActivityDataEvent;
import nl.jalnedex.core.interfaces.events.WearActivityHeartrateEvent;
import nl.jalnedex.core.interfaces.events.WearEnabledEvent;
import nl.jalnedex.core.interfaces.events.WearMessageEvent;
import nl.jalnedex.core.session.TrackActivityService;
import nl.jalnedex.core.viewmodels.ActivityDataViewModel;
import nl.jalnedex.core.viewmodels.ActivityViewModel;
import nl.sybelix.common.api.EmptyCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class HandHeldWrapper {

    private static final String TAG = "HandHeldWrapper";

    private BaseApplication mApp;
    private ActivityViewModel mViewModel;

    /**
     * Set to the construction time, so the first 60 seconds count as fresh even before any reading
     * arrives.
     */
    private Date mLastHeartRateReceived = new Date();
    private float mHeartRate;
    public boolean mWearEnabled = true;

    /**
     * The view model is fetched before listeners are attached, and registration comes last so no
     * event reaches a handler while mViewModel is still null.
     */
    public void init(BaseApplication app) {
        mApp = app;
        mViewModel = ActivityViewModel.getInstance();
        mViewModel.setResources(app.getResources());
        setViewModelListeners(null);
        EventBus.getDefault().register(this);
    }

    /**
     * With null the singleton is used, otherwise the passed model, and each call adds a new start
     * listener, so repeated calls add more listeners to the start command.
     */
    private void setViewModelListeners(ActivityViewModel oldViewModel) {
        if (oldViewModel == null)
            mViewModel = ActivityViewModel.getInstance();
        else
            mViewModel = oldViewModel;
        if (mViewModel != null) {
            mViewModel.getStartCommand().addCommandListener(new CommandListener() {
                @Override
                public void onAfterInvoke() {
                    EventBus.getDefault().post(new WearMessageEvent("startTijdMetenMesage", true));
                }
            });
            mViewModel.getTimerTickCommand().addCommandListener(commandListener);
        }
    }

    /**
     * Reads mViewModel only when a tick fires, so it always uses whichever view model was set
     * last.
     */
    private CommandListener commandListener = new CommandListener() {
        @Override
        public void onAfterInvoke() {
            ActivityDataViewModel dataVM = mViewModel.mDataViewModel;
            WearActivityDataEvent event = new WearActivityDataEvent();
            event.RunningTime = dataVM.getRunningTime();
            event.Speed = dataVM.getSpeed();
            event.SpeedUnit = dataVM.getSpeedUnit();
            event.Distance = dataVM.getDistance();
            event.DistanceUnit = dataVM.getDistanceUnit();
            event.State = dataVM.getState();
            event.PausedState = dataVM.getPausedState();
            event.HeartRate = dataVM.getHeartrate();
            addIntervalValuesToWearEvent(event);
            EventBus.getDefault().post(event);
        }
    };

    @Subscribe
    public void onEvent(ActivityViewModel e) {
        setViewModelListeners(e);
    }

    @Subscribe
    public void onEvent(WearActivityHeartrateEvent heartrateEvent) {
        // A value of -1 means the watch has no reading, which zeroes the rate but leaves the
        // timestamp, so freshness still expires 60 seconds after the last real value.
        if (heartrateEvent.heartRate != -1) { //nieuwe waarde
            mLastHeartRateReceived = new Date();
            mHeartRate = heartrateEvent.heartRate;
        } else { //geen waarde
            mHeartRate = 0f;
        }
    }

    @Subscribe
    public void onEvent(WearMessageEvent messageEvent) {
        String message = messageEvent.Message;
        if (message != null) {
            // Run data is unstopped before the view model starts timing.
            if (message.equals("start")) {
                mApp.getRunData().unstop();
                mViewModel.startTijdFromWear();
            } else if (message.equals("pause")) {
                mViewModel.doPause();
            } else if (message.equals("stop")) {
                mViewModel.doStop();
            } else if (message.equals("saveActivityOnline")) {
                // The bare String is posted so that String subscribers can react, and then the
                // current run is saved under its backupId.
                EventBus.getDefault().post("saveActivityOnline");

                mApp.getBackupManager().saveActivityOnline(
                        mApp.getRunData().backupId,
                        mApp.getBackupManager().runDataToModel(false, false),
                        new EmptyCallback<>());
            } else if (message.equals("startActivityService")) {
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                // These extras tell TrackActivityService it was started from the wearable and
                // which activity class to return to.
                extras.putBoolean("KEY_STARTED_FROM_WEAR", true);
                extras.putSerializable("KEY_RETURN_ACTIVITY", mApp.GetTijdMetenActivityClass());
                intent.putExtras(extras);
                intent.setClass(mApp, TrackActivityService.class);
                mApp.startService(intent);
            }
        }
    }

    /**
     * Fills the interval fields either from exercise progress in an enrolment or from the last
     * distance or time interval bucket. When neither applies, it returns early and leaves the
     * event's defaults.
     */
    private void addIntervalValuesToWearEvent(WearActivityDataEvent event){
        RunData runData = mApp.getRunData();
        long timeInSeconds = runData.getRunningTime();

        long intervalProgress = 0;
        int intervalProgressMax = 0;
        String intervalBigText = null;
        String intervalSubText = null;
        String oefeningOfIntervalText;

        if(runData.hasInschrijving() && runData.getInschrijving().hasOefeningen() && !runData.isTrainingVoltooid){
            ArrayList<InschrijvingOefening> oefeningen = runData.getInschrijving().Oefeningen;
            //huidige oefening bepalen
            InschrijvingOefening currentOefening = oefeningen.get(0);
            int i;
            int index = 1;
            for (i = 0; i < oefeningen.size(); i++) {
                // Selects the last exercise whose start is at or before the running time plus
                // offset, stopping at the first later start, so start times must be in ascending
                // order. With starts 0, 120 and 300 and time 150, the index becomes 2 and the
                // current exercise is the one starting at 120.
                if (oefeningen.get(i).StartTijdInSecondes <= timeInSeconds + runData.oefeningCorrectieOffsetTime) {
                    index = i+1;
                    currentOefening = oefeningen.get(i);
                }
                else
                    break;
            }

            //oefening nog niet voltooid
            if (timeInSeconds + runData.oefeningCorrectieOffsetTime < currentOefening.StartTijdInSecondes + currentOefening.DuurInSecondes) {
                // The exercise is unfinished when the time is before its start plus duration. With
                // duration 90, 150 < 210 holds, and the display reads "Oefening 2 / 3". Once it is
                // finished, progress stays 0 and both counter texts stay null.
                LinkedList<IntervalBucket> intervalBuckets = DataPointSafe.getOefeningen();
                if (intervalBuckets != null && intervalBuckets.size() != 0) {
                    // The exercise bucket list must have at least index entries, or get throws
                    // IndexOutOfBoundsException.
                    intervalProgress = intervalBuckets.get(index-1).timeInBucket;
                }
                intervalProgressMax = currentOefening.DuurInSecondes;
                intervalBigText = intervalProgress + "";
                intervalSubText = currentOefening.Titel;
            }
            oefeningOfIntervalText = "Oefening " + index + " / " + oefeningen.size();

        } else {
            // Without an enrolment, the last interval bucket supplies the progress, and an empty
            // or null list sends no interval data at all.
            if(DataPointSafe.getIntervals() != null && DataPointSafe.getIntervals().size() != 0) {
                IntervalCalculator calculator = mApp.getRunData().getIntervalCalculator();
                IntervalBucket intervalBucket = DataPointSafe.getIntervals().getLast();
                // Type 0 reports time in the bucket, and every other type reports distance.
                if(mApp.getRunData().getIntervalCalculator().getIntervalType() == 0) {
                    intervalProgress = intervalBucket.timeInBucket;
                    intervalBigText = intervalBucket.timeInBucket + "";
                } else {
                    intervalProgress = intervalBucket.distanceInBucket;
                    intervalBigText = intervalBucket.distanceInBucket + "";
                }
                // Only the listed values get a label: type 1 with 500, 1000, 5000 or 10000, and
                // type 0 with 60, 300 or 600. Any other value leaves the sub text null.
                if(calculator.getIntervalType() == 1) {
                    if (calculator.getIntervalValue() == 500)
                        intervalSubText = "500 m.";
                    else if (calculator.getIntervalValue() == 1000)
                        intervalSubText = "1 km.";
                    else if (calculator.getIntervalValue() == 5000)
                        intervalSubText = "5 km.";
                    else if (calculator.getIntervalValue() == 10000)
                        intervalSubText = "10 km.";
                }
                else if(calculator.getIntervalType() == 0) {
                    if (calculator.getIntervalValue() == 60)
                        intervalSubText = "1 min.";
                    else if (calculator.getIntervalValue() == 300)
                        intervalSubText = "5 min.";
                    else if (calculator.getIntervalValue() == 600)
                        intervalSubText = "10 min.";
                }
                oefeningOfIntervalText = "Interval";
                // The configured interval value, truncated to int, is the progress maximum.
                intervalProgressMax = (int)mApp.getRunData().getIntervalCalculator().getIntervalValue();
            } else {
                //negeren
                return;
            }
        }

        event.IntervalProgress = intervalProgress;
        event.IntervalProgressMax = intervalProgressMax;
        event.IntervalBigCounterText = intervalBigText;
        event.IntervalSmallCounterSubText = intervalSubText;
        event.IntervalOfOefeningText = oefeningOfIntervalText;
    }

    public boolean getHasHeartRate() {
        long msGone = new Date().getTime() - mLastHeartRateReceived.getTime();
        // Integer division means 59,999 ms gives 59 and still counts as fresh, while 60,000 ms
        // gives 60 and counts as stale.
        return msGone / 1000 < 60 && mHeartRate != -1;
    }

    public float getHeartRate() {
        return mHeartRate == -1 ? 0f : mHeartRate;
    }

    @Subscribe
    public void onEvent(WearEnabledEvent wearEvent) {
        // Both branches use mViewModel, so this event must not arrive before init.
        mWearEnabled = wearEvent.WearServiceEnabled;
        if (mWearEnabled)
            mViewModel.getTimerTickCommand().addCommandListener(commandListener);
        else
            mViewModel.getTimerTickCommand().removeCommandListener(commandListener);

    }

    @Subscribe
    public void onEvent(NoSubscriberEvent e) {
        // EventBus posts NoSubscriberEvent when an event finds no subscriber, so unsent activity
        // data stops the ticks from building more events.
        if (e.originalEvent instanceof WearActivityDataEvent)
            mViewModel.getTimerTickCommand().removeCommandListener(commandListener);
    }
}
