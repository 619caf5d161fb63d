/*
 * Keeps the in-memory list of followed registrations for the current event and polls the live
 * service for their positions, publishing results and status on the EventBus. onResume reloads
 * saved followed participants, starts LiveInterpolator and posts the updater runnable; onPause
 * saves the list; onStop removes every pending handler task and stops the interpolator. The
 * updater repeats every 15 seconds and calls the API only when more than 5 seconds have passed
 * since the shared lastApiCall. mUpdaterShouldRun is cleared before a request and set again on
 * every early return, success and failure, so ticks never start a second request while one is
 * pending.
 */
package com.dornevik.eventapp.livetracking;

import android.os.Handler;
import android.text.TextUtils;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.livetracking.events.FollowRequestEvent;
import com.dornevik.eventapp.livetracking.events.NetworkMessageEvent;
import com.dornevik.eventapp.livetracking.events.ProgressIndicatorEvent;
import com.dornevik.eventapp.livetracking.events.StatusMessageEvent;
import com.dornevik.eventapp.livetracking.helpers.FollowRequestHelper;
import com.dornevik.eventapp.livetracking.helpers.LiveTrackingSearchHelper;
import com.dornevik.eventapp.livetracking.models.FindParticipantsResponse;
import com.dornevik.eventapp.livetracking.models.FollowRequest;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.StatusMessageHolder;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.livetracking.settings.StringableRegistration;
import com.dornevik.eventapp.util.TimeConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.ApiCallback;
import nl.sybelix.common.api.CacheManager;
import nl.sybelix.common.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

import timber.log.Timber;

public class LiveTrackingManager {

    /**
     * Last successful position response; onResume reposts it, and getLivePosition appends
     * single-participant positions to its list.
     */
    GetPositionResponse mGetPositionResponse;

    /**
     * Static, so every instance shares one throttle; it starts at class load, so a tick within 5
     * seconds of loading makes no call.
     */
    private static DateTime lastApiCall = DateTime.now();
    private final Handler mHandler = new Handler();
    boolean mUpdaterShouldRun = true;
    /**
     * Set only on success, so failures let its age grow; while still null,
     * tryShowBadConnectionView posts no slow-network message.
     */
    private Date mLastUpdateReceivedFromApi;
    /**
     * Set to true only for replay requests that carry a playback date, and cleared by both
     * callbacks.
     */
    boolean isLoadingDataFromServer;

    /**
     * Source of the chip codes sent in each request; every lookup method below scans it in order.
     */
    public List<Registration> mCurrentlyTrackingParticipants = new ArrayList<>();
    public List<StatusMessageHolder> statusMessagesHolder = new ArrayList<>();

    /**
     * Periodically refreshes the live positions, reposting itself on the handler
     */
    private final Runnable mLivePositionUpdater = new Runnable() {
        @Override
        public void run() {
            // While a request is pending, or after onStop, the tick only checks the connection and
            // reposts itself.
            if (mUpdaterShouldRun) {

                // Example: last call at 10:00:00 and a tick at 10:00:06 sends a request, while a
                // tick at 10:00:04, as after a quick onResume, waits for the next tick.
                if (lastApiCall.plusSeconds(5).isBefore(DateTime.now())) {
                    // Cleared before the call; if updateLivePositions returns early it sets the
                    // flag back before lastApiCall is updated.
                    mUpdaterShouldRun = false;
                    updateLivePositions(false);
                    lastApiCall = DateTime.now();
                }

                tryShowBadConnectionView();
            }

            Timber.d("Reposting api updater, wait 15 seconds");
            // Reposts even when no request was made; the chain ends only when onStop removes the
            // handler's callbacks.
            mHandler.postDelayed(mLivePositionUpdater, 15000);
        }
    };


    /**
     * Registers for the object's lifetime so handleFollowRequest receives FollowRequestEvents.
     */
    public LiveTrackingManager() {
        // register the event bus.
        EventBus.getDefault().register(this);
    }


    public void onResume() {
        // The saved-participant lookup is asynchronous, so the updater below may first tick with
        // the list as it stood before.
        loadSavedParticipants();

        // restart the updater and repost the last known positions
        mUpdaterShouldRun = true;
        LiveInterpolator.getInstance().start(this);
        // Removing the pending runnable first keeps a single updater chain when onResume runs
        // twice without onStop.
        mHandler.removeCallbacks(mLivePositionUpdater);
        mHandler.post(mLivePositionUpdater);

        // Reposting the cached response lets subscribers redraw at once instead of waiting for the
        // next request.
        if (mGetPositionResponse != null) {
            EventBus.getDefault().post(mGetPositionResponse);
        }
    }

    public void onPause() {
        // save the selected participants
        if (mCurrentlyTrackingParticipants != null) {
            // Stored per event id, the same key loadSavedParticipants reads back.
            LiveTrackingSettings.saveFollowingRegistrations(EventApp.getApp().getContext(), mCurrentlyTrackingParticipants, EventApp.getApp().getEventId());
        }
    }

    public void onStop() {
        mUpdaterShouldRun = false;
        // A null token removes every callback and message on this handler, the updater included.
        mHandler.removeCallbacksAndMessages(null);
        LiveInterpolator.getInstance().stop();
    }

    //clear the followed registrations held in memory.
    public void resetFollowingRegistrations() {
        // Assigns a new list instead of clearing, so anyone holding the old list keeps its
        // contents.
        mCurrentlyTrackingParticipants = new ArrayList<>();
    }

    /**
     * Load the earlier selected participants (who are setup to be livetracked now)
     */
    public void loadSavedParticipants() {
        final EventApp app = EventApp.getApp();

        // load the saved registrations
        final ArrayList<StringableRegistration> externalIdsToFollow = LiveTrackingSettings.getFollowingRegistrations(app.getEventId());

        // Nothing saved for this event means no request is made.
        if (externalIdsToFollow != null) {

            // only add when we haven't added them yet!
            List<String> participantsToLoad = new ArrayList<>();
            for (StringableRegistration id : externalIdsToFollow) {
                boolean addRegistration = true;

                // Skips saved ids already in memory: with saved ids [A, B] and A already followed,
                // only B is requested.
                for (Registration registration : mCurrentlyTrackingParticipants) {
                    if (registration.ExternalId != null && registration.ExternalId.equals(id.externalId)) {
                        addRegistration = false;
                    }
                }

                // add this registrationId
                if (addRegistration) {
                    participantsToLoad.add(id.externalId);
                }
            }


            // load the previously selected participants
            if (!participantsToLoad.isEmpty()) {
                // One request fetches all missing ids; if all are already in memory nothing is
                // sent.
                EventLiveServiceApi.FindParticipantsByExternalId(EventApp.getApp().getEventId(),
                        participantsToLoad,
                        new ApiCallback<FindParticipantsResponse>() {
                            @Override
                            public void onSuccess(final FindParticipantsResponse findParticipantsResponse) {
                                if (findParticipantsResponse != null) {
                                    for (Registration registrationFound : findParticipantsResponse.Registrations) {
                                        if (registrationFound != null) {
                                            // Null entries in the response are skipped.
                                            FollowRequestHelper.followParticipant(app.getApplicationContext(), registrationFound, new FollowRequest(), false);
                                        }
                                    }

                                    EventBus.getDefault().post(findParticipantsResponse);

                                    // Forced so the new positions are posted right away instead of
                                    // being only stored by a later tick.
                                    updateLivePositions(true);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // request failed
                            }
                        });
            }
        }
    }


    private void postStatusMessageToDisplay(String statusMessage) {
        StatusMessageEvent statusMessageEvent = new StatusMessageEvent(statusMessage);

        EventBus.getDefault().post(statusMessageEvent);
    }

    /**
     * Returns without posting when nothing is followed, or when native app results are configured
     * and replay data is not shown. With no network it posts the no-network text. Otherwise, once
     * a success is on record, an age of 3 minutes or more posts the slow-network text with that
     * minute count, and a younger one posts a message with null text.
     */
    private void tryShowBadConnectionView() {

        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.isEmpty()) {
            return;
        }

        if (ConfigManager.getInstance().showNativeAppResults() && !ReplayManager.shouldShowReplayData()) {
            return;
        }

        // is the network available?
        if (!CacheManager.isNetworkAvailable(EventApp.getApp().getBaseContext())) {
            NetworkMessageEvent networkMessageEvent = new NetworkMessageEvent(EventApp.getApp().getString(R.string.event_timing_live_tracking_no_network));

            EventBus.getDefault().post(networkMessageEvent);
            return;
        }

        if (mLastUpdateReceivedFromApi != null) {

            long difInMinutes = DateUtil.getDateDiffInMinutes(mLastUpdateReceivedFromApi, new Date());

            // the network connection is slow, let us message the user, otherwise reset the bad connection view
            if (difInMinutes >= 3) {
                String minutesText = StringFormatter.from(EventApp.getApp().getString(R.string.event_timing_live_tracking_slow_network))
                        .with("minutes", difInMinutes)
                        .toString();

                NetworkMessageEvent networkMessageEvent = new NetworkMessageEvent(minutesText);
                EventBus.getDefault().post(networkMessageEvent);

            } else {
                NetworkMessageEvent networkMessageEvent = new NetworkMessageEvent(null);
                EventBus.getDefault().post(networkMessageEvent);
            }
        }
    }

    /**
     * Requests the positions of the tracked participants.
     * <p/>
     * Live Mode = While the live tracking till date has not passed we connect to the live feed
     * Replay Mode = Afterwards the positions at the current playback date are requested
     */
    public void updateLivePositions(final boolean forceUpdate) {
        final EventApp app = EventApp.getApp();

        // Compares now only with the tracking-till date; the from date plays no part here.
        final boolean liveTrackingAvailable = new Date().before(ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);

        // Example: after the till date with playback paused, a timer call (forceUpdate false) is
        // skipped, while a forced call still requests.
        final boolean shouldSkip = !liveTrackingAvailable && ReplayManager.getInstance().playbackIsPaused && !forceUpdate;

        // Both early returns re-arm the updater so the timer keeps trying.
        if (mCurrentlyTrackingParticipants == null || mCurrentlyTrackingParticipants.isEmpty()) {
            mUpdaterShouldRun = true;
            return;
        } else if (shouldSkip) {
            mUpdaterShouldRun = true;
            return;
        }

        // One callback serves all three request variants below.
        ApiCallback<GetPositionResponse> updatePositionsCallback = new ApiCallback<GetPositionResponse>() {
            @Override
            public void onSuccess(final GetPositionResponse getPositionResponse) {

                isLoadingDataFromServer = false;
                EventBus.getDefault().post(new ProgressIndicatorEvent(false));

                mLastUpdateReceivedFromApi = new Date();
                LiveInterpolator.getInstance().mLastDataUpdate = new Date();
                mUpdaterShouldRun = true;
                mGetPositionResponse = getPositionResponse;

                // Timer-driven responses are only stored; forced ones are also posted so
                // subscribers update immediately.
                if (forceUpdate) {
                    EventBus.getDefault().post(mGetPositionResponse);
                }

                // send the status message to the overview
                if (getPositionResponse.status != null) {
                    postStatusMessageToDisplay(getPositionResponse.status);
                }

                // Not-found handling runs only for timer updates; its own follow-up calls are
                // forced, so a lookup never starts another lookup.
                if (!forceUpdate) {
                    handleNotFoundParticipants(getPositionResponse);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Timber.e(t, "GetParticipantPositions failure");

                isLoadingDataFromServer = false;
                EventBus.getDefault().post(new ProgressIndicatorEvent(false));

                // A failure leaves mGetPositionResponse and mLastUpdateReceivedFromApi untouched.
                mUpdaterShouldRun = true;
            }
        };


        boolean isInTrackingPeriod = liveTrackingAvailable;

        // In the live period no date is sent, so the service returns current positions.
        if (isInTrackingPeriod) {
            EventLiveServiceApi.GetParticipantPositions(app.getEventId(), getChipCodes(), null, updatePositionsCallback);
        } else {

            // Replay with a playback date sends that date as UTC text and shows the progress
            // indicator; without one it sends the same request as live mode.
            if (ReplayManager.getInstance().mCurrentPlaybackDate != null) {
                Date fromDate = ReplayManager.getInstance().mCurrentPlaybackDate;
                isLoadingDataFromServer = true;
                EventBus.getDefault().post(new ProgressIndicatorEvent(true));
                EventLiveServiceApi.GetParticipantPositions(app.getEventId(), getChipCodes(),
                        TimeConverter.TimeInUtcText(fromDate), updatePositionsCallback);

            } else {
                EventLiveServiceApi.GetParticipantPositions(app.getEventId(), getChipCodes(), null, updatePositionsCallback);
            }
        }

    }

    /**
     * For each position flagged as not found, picks the followed registration with the same chip
     * code (the last match if several), searches for it by "id:" plus its ExternalId, and on
     * success forces a refresh.
     */
    private void handleNotFoundParticipants(GetPositionResponse getPositionResponse) {
        if(getPositionResponse == null || getPositionResponse.LiveRacePositions == null || getPositionResponse.LiveRacePositions.isEmpty()) {
            return;
        }

        for (LiveRacePosition position : getPositionResponse.LiveRacePositions) {
            if(!position.isParticipantFound) {
                Timber.d(String.format("Position with chipcode %s not found.", position.chipCode));

                Registration currentlyKnownRegistration = null;
                for (Registration registration : mCurrentlyTrackingParticipants) {
                    if(registration.Chipcode.equals(position.chipCode)) {
                        currentlyKnownRegistration = registration;
                    }
                }

                if(currentlyKnownRegistration == null) {
                    Timber.d(String.format("Could not find registration for position with chipcode %s", position.chipCode));
                    continue;
                }

                // One search per not-found position, so each success triggers its own forced
                // update; search failures are ignored.
                LiveTrackingSearchHelper.findParticipants("id:" + currentlyKnownRegistration.ExternalId, true, false, new ApiCallback<FindParticipantsResponse>() {
                    @Override
                    public void onSuccess(FindParticipantsResponse body) {
                        updateLivePositions(true);
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
            }
        }

    }

    /**
     * Codes follow the order of the followed list, one per registration.
     */
    public List<String> getChipCodes() {
        List<String> chipCodes = new ArrayList<>();

        for (Registration mSearchResultParticipant : mCurrentlyTrackingParticipants) {
            chipCodes.add(mSearchResultParticipant.Chipcode);
        }

        return chipCodes;
    }

    /**
     * Fetches one registration's position apart from the updater, leaving mUpdaterShouldRun and
     * the throttle untouched, and forwards success or failure to the given callback.
     */
    public void getLivePosition(final Registration mRegistration, final ApiCallback<GetPositionResponse> cancelableCallback) {
        List<String> chipcodes = new ArrayList<String>() {{
            add(mRegistration.Chipcode);
        }};

        ApiCallback<GetPositionResponse> callback = new ApiCallback<GetPositionResponse>() {
            @Override
            public void onSuccess(final GetPositionResponse getPositionResponse) {

                if (getPositionResponse.LiveRacePositions != null) {
                    for (LiveRacePosition liveRacePosition : getPositionResponse.LiveRacePositions) {
                        // Positions are appended to the cached response only when it and its list
                        // exist, so a later reposting from onResume includes them.
                        if (mGetPositionResponse != null && mGetPositionResponse.LiveRacePositions != null) {
                            mGetPositionResponse.LiveRacePositions.add(liveRacePosition);
                        }
                    }
                }
                cancelableCallback.onSuccess(getPositionResponse);
            }

            @Override
            public void onFailure(Throwable t) {
                cancelableCallback.onFailure(t);
            }
        };

        // Uses the playback date whenever one is set, even within the live period, unlike
        // updateLivePositions.
        if (ReplayManager.getInstance().mCurrentPlaybackDate != null) {
            Date fromDate = ReplayManager.getInstance().mCurrentPlaybackDate;
            EventLiveServiceApi.GetParticipantPositions(EventApp.getApp().getEventId(), chipcodes, TimeConverter.TimeInUtcText(fromDate), callback);
        } else {
            EventLiveServiceApi.GetParticipantPositions(EventApp.getApp().getEventId(), chipcodes, null, callback);
        }
    }

    /**
     * Follows or unfollows the event's registration through FollowRequestHelper, depending on the
     * follow flag.
     */
    @Subscribe
    public void handleFollowRequest(final FollowRequestEvent followRequestEvent) {
        if (followRequestEvent.follow) {
            FollowRequestHelper.followParticipant(followRequestEvent.context, followRequestEvent.registration, followRequestEvent.followRequest);
        } else {
            FollowRequestHelper.unFollowParticipant(followRequestEvent.registration);
        }
    }

    /**
     * Both comparisons are strict: at exactly the till instant this returns false and
     * isLiveTrackingAvailableNow returns false too.
     */
    public boolean isLiveTrackingExpired() {
        return new Date().after(ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
    }

    public boolean isLiveTrackingAvailableNow() {
        Date utcNow = new Date();
        return utcNow.after(ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingAvailableFromUtc)
                && utcNow.before(ConfigManager.getInstance().getEventConfigurationModel().Configuration.LiveTrackingAvailableTillUtc);
    }


    /**
     * A null id returns false without scanning.
     */
    public boolean isBeingTracked(String externalId) {

        if (externalId != null) {
            for (Registration mSearchResultParticipant : mCurrentlyTrackingParticipants) {
                if (externalId.equals(mSearchResultParticipant.ExternalId)) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean isBeingTrackedByBibTag(String bibtag) {
        if (bibtag != null) {
            for (Registration mSearchResultParticipant : mCurrentlyTrackingParticipants) {
                if (bibtag.equals(mSearchResultParticipant.Bibtag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips registrations with an empty Chipcode, so one without a chip code is never returned
     * even if its bib tag matches; the first match wins.
     */
    public Registration getRegistrationByBibTag(final String bibTag) {
        for (Registration registration : mCurrentlyTrackingParticipants) {
            if (TextUtils.isEmpty(registration.Chipcode)) {
                continue;
            }
            if (registration.Bibtag.equals(bibTag)) {
                return registration;
            }
        }

        return null;
    }

    public Registration getRegistrationByChipcode(final String chipcode) {
        for (Registration registration : mCurrentlyTrackingParticipants) {
            if (TextUtils.isEmpty(registration.Chipcode)) {
                continue;
            }
            if (registration.Chipcode.equals(chipcode)) {
                return registration;
            }
        }
        return null;
    }

    /**
     * Uses the same chip-code filter as the bib-tag lookup, so a match without a chip code yields
     * null.
     */
    public Registration getRegistrationByExternalId(final String externalId){
        for (Registration registration : mCurrentlyTrackingParticipants) {
            if (TextUtils.isEmpty(registration.Chipcode)) {
                continue;
            }
            if (registration.ExternalId.equals(externalId)) {
                return registration;
            }
        }
        return null;
    }

}
