package com.dornevik.eventapp.livetracking;

import android.util.Log;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.events.ReplayInterfaceUpdateEvent;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.SplitSummary;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Singleton that builds a replay window from the split data of the participants being tracked. It
 * finds the earliest passing time and the largest time from start.
 */
public class ReplayManager {
    private static final String TAG = "ReplayManager";
    private static ReplayManager instance;
    Date mCurrentPlaybackDate;
    int mPlaybackTimeInSeconds = 0;
    double mLastFinishTimeInSeconds = 0;
    public int mPlaybackIntervalInSeconds = 60;
    private LiveTrackingManager liveManager;
    public boolean playbackIsPaused = true;
    private DateTime calendarWithIrrelevantFutureDate;

    /**
     * Only 1 instance of ReplayManager is allowed.
     */
    public static ReplayManager getInstance() {
        if (instance == null) {
            synchronized (ReplayManager.class) {
                if (instance == null) {
                    instance = new ReplayManager();
                }
            }
        }
        return instance;
    }

    private replayListener listener;

    public interface replayListener {
        void onStarted();
        void onStopped();
    }

    /*
     * Demo / Replay mode support
     *
     * To replay the live tracking from start to finish after the event:
     *
     * Get a list of each participant being tracked who has split data
     * Calculate how many seconds have passed between the first split and the last split crossed
     * Get the date of the first split crossed for reference while showing animated time in the UI
     */

    public void prepareReplay(replayListener listener, boolean playOnlyOnce) {
        this.listener = listener;
        Log.d(TAG, "prepareReplay");
        liveManager = EventApp.getApp().getLiveTrackingManager();
        // With no tracked participants there is nothing to replay. The updater is left running and
        // no request is made.
        if (liveManager.mCurrentlyTrackingParticipants == null || liveManager.mCurrentlyTrackingParticipants.isEmpty()) {
            liveManager.mUpdaterShouldRun = true;
            return;
        }
        // Playback that is part-way through, above zero and below the last finish, is resumed from
        // where it stopped. playOnlyOnce always forces a fresh load.
        if (!playOnlyOnce && mPlaybackTimeInSeconds != 0 && mPlaybackTimeInSeconds < mLastFinishTimeInSeconds) {
            // This is a pause/resume action.  Do not reset the playback
            liveManager.mUpdaterShouldRun = true;
            return;
        }

        // Cleared again in signalReadyToLiveTrackingManager once every position has been folded
        // in.
        liveManager.isLoadingDataFromServer = true;

        // Start 200 years in the future -- this way we would always be able to find a minimum date somewhere in the data
        mCurrentPlaybackDate = DateTime.now().plusYears(200).toDate();
        // populate a calendar object for future date comparison
        calendarWithIrrelevantFutureDate = new DateTime(mCurrentPlaybackDate);

        // Each position is emitted on its own and folded into mCurrentPlaybackDate and
        // mLastFinishTimeInSeconds. The completion step runs only after all of them.
        EventRetrofitApiClient.getLiveService()
                .GetParticipantPositionsObservable(EventApp.getApp().getEventId(), liveManager.getChipCodes(), null)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> {
                    Timber.e(throwable, "Could not prepare replay.");
                    liveManager.isLoadingDataFromServer = false;
                    // The date is left at the sentinel, so the next play loads again instead of resuming.
                    mPlaybackTimeInSeconds = 0;
                })
                .flatMap(this::getListOfPositions)
                .doOnNext(this::preparePlaybackDates)
                .doOnCompleted(() -> signalReadyToLiveTrackingManager(playOnlyOnce))
                .subscribe(position -> { }, throwable -> stopPlayback());
    }

    /**
     * An empty or missing response still completes. The sentinel date is then left untouched and
     * triggers the EventDateUtc fallback.
     */
    final Observable<LiveRacePosition> getListOfPositions(GetPositionResponse getPositionResponse) {
        Log.d(TAG, "getListOfPositions");
        if (getPositionResponse == null || getPositionResponse.LiveRacePositions == null || getPositionResponse.LiveRacePositions.isEmpty()) {
            return Observable.empty();
        }

        return Observable.from(getPositionResponse.LiveRacePositions);
    }

    final void preparePlaybackDates(LiveRacePosition liveRacePosition) {
        Log.d(TAG, "preparePlaybackDates for " + liveRacePosition.chipCode);
        if (liveRacePosition.hasSplits()) {
            for (SplitSummary split : liveRacePosition.splits) {
                // Keeps the earliest passing time seen across all participants.
                if (split.Passed && split.TimeOfPassingInUtc != null && split.TimeOfPassingInUtc.before(mCurrentPlaybackDate)) {
                    mCurrentPlaybackDate = split.TimeOfPassingInUtc;
                }
                // Keeps the largest TimeFromStartInS, which becomes the end of the replay.
                if (split.Passed && split.TimeFromStartInS > mLastFinishTimeInSeconds) {
                    mLastFinishTimeInSeconds = split.TimeFromStartInS;
                }
            }
        }
    }

    private void signalReadyToLiveTrackingManager(boolean playOnlyOnce) {
        // Still equal to the sentinel means no passed split carried a UTC time.
        if (mCurrentPlaybackDate.equals(calendarWithIrrelevantFutureDate.toDate())) {
            Log.e(TAG, "We looped through participants for playback but we did not find a good startActivity time! Using EventDateUtc instead.");
            mCurrentPlaybackDate = ConfigManager.getInstance().getEventConfigurationModel().Configuration.EventDateUtc;
        }

        // The replay starts one minute after the earliest crossing, for example 09:00:00 becomes
        // 09:01:00.
        mCurrentPlaybackDate = new DateTime(mCurrentPlaybackDate).plusMinutes(1).toDate();

        // we cannot be loading data from the server when the UI is animating
        liveManager.isLoadingDataFromServer = false;
        // Resetting to zero makes the next prepareReplay call treat playback as new rather than as
        // a resume.
        mPlaybackTimeInSeconds = 0;
        EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(mPlaybackIntervalInSeconds, mLastFinishTimeInSeconds));

        // Play-once performs a single update with the updater stopped. It then posts a zero
        // interval and finish to the replay interface.
        if (playOnlyOnce) {
            liveManager.mUpdaterShouldRun = false;
            liveManager.updateLivePositions(true);
            EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(0, 0));
        } else {
            // begin the replay logic
            liveManager.updateLivePositions(true);
            liveManager.mUpdaterShouldRun = true;
            if (listener != null) {
                listener.onStarted();
            }
        }
    }

    /**
     * Replay data is shown only after live tracking has expired and while playback is not paused.
     */
    public static boolean shouldShowReplayData() {
        return EventApp.getApp().getLiveTrackingManager().isLiveTrackingExpired() &&
                !getInstance().playbackIsPaused;
    }

    /**
     * The playback position is not reset, so a later prepareReplay can resume.
     */
    public void stopPlayback() {
        playbackIsPaused = true;
        if (listener != null) {
            listener.onStopped();
        }
    }
}
