package com.dornevik.eventapp.livetracking;

import android.os.Handler;
import android.os.Looper;

import com.dornevik.eventapp.livetracking.events.ReplayInterfaceUpdateEvent;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.ParticipantSummary;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the clock between two position polls. Every second it moves the replay playback forward by
 * the chosen speed (and stops it at the last finish), estimates each running participant's time
 * from start since the last data, and posts the last known positions so the screens follow along.
 */
public class LiveInterpolator {
    private static final long TICK_IN_MS = 1000;
    private static LiveInterpolator instance;

    /**
     * When the last position data arrived; set by LiveTrackingManager.
     */
    Date mLastDataUpdate;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LiveTrackingManager mManager;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
            mHandler.postDelayed(this, TICK_IN_MS);
        }
    };

    public static LiveInterpolator getInstance() {
        if (instance == null) {
            instance = new LiveInterpolator();
        }
        return instance;
    }

    public void start(LiveTrackingManager manager) {
        mManager = manager;
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_IN_MS);
    }

    public void stop() {
        mHandler.removeCallbacks(mTick);
    }

    void tick() {
        ReplayManager replay = ReplayManager.getInstance();
        boolean replaying = mManager.isLiveTrackingExpired() && !replay.playbackIsPaused
                && replay.mCurrentPlaybackDate != null && !mManager.isLoadingDataFromServer;

        if (replaying) {
            advancePlayback(replay);
        } else if (mManager.isLiveTrackingExpired()) {
            // A paused replay keeps its clock still.
            return;
        }

        GetPositionResponse response = mManager.mGetPositionResponse;
        if (response == null || response.LiveRacePositions == null || mLastDataUpdate == null
                || !EventBus.getDefault().hasSubscriberForEvent(GetPositionResponse.class)) {
            return;
        }

        // Race seconds passed since the data: real seconds, times the replay speed when replaying.
        long secondsSinceData = (new Date().getTime() - mLastDataUpdate.getTime()) / 1000;
        if (replaying) {
            secondsSinceData *= replay.mPlaybackIntervalInSeconds;
        }

        for (LiveRacePosition livePosition : response.LiveRacePositions) {
            ParticipantSummary position = livePosition.position;
            if (position != null && position.getState() == ParticipantSummary.State.STARTED) {
                position.interpolatedTimeFromStartInS = (int) (position.timeFromStartInS + secondsSinceData);
            }
        }

        EventBus.getDefault().post(response);
    }

    private void advancePlayback(ReplayManager replay) {
        replay.mPlaybackTimeInSeconds += replay.mPlaybackIntervalInSeconds;
        replay.mCurrentPlaybackDate = new Date(replay.mCurrentPlaybackDate.getTime() + replay.mPlaybackIntervalInSeconds * 1000L);
        EventBus.getDefault().post(new ReplayInterfaceUpdateEvent(replay.mPlaybackTimeInSeconds, 0));

        if (replay.mPlaybackTimeInSeconds >= replay.mLastFinishTimeInSeconds) {
            replay.stopPlayback();
        }
    }
}
