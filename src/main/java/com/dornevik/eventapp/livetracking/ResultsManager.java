/*
 * Fetches personal results for every participant the user follows or is currently tracking, and
 * hands them to a listener supplied by the caller. The single static method merges two sources of
 * external ids into one set: the saved following registrations of the current event, and the
 * participants the live tracking manager is currently tracking. The request runs on a new thread.
 * Its response and any error are delivered on the Android main thread, where the listener's
 * handleResultsData or handleError is called.
 */
package com.dornevik.eventapp.livetracking;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventRetrofitApiClient;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.api.models.results.GetPersonalResultsResponse;
import com.dornevik.eventapp.api.models.results.ParticipantResult;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.livetracking.settings.StringableRegistration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ResultsManager {

    public static void getLiveTrackingParticipantsResults(
            ResultsManagerListener listener
    ) {
        ArrayList<StringableRegistration> savedRegistrations = LiveTrackingSettings.getFollowingRegistrations(EventApp.getApp().getEventId());

        // When no following registrations are saved for the event, nothing is requested and the
        // listener is never called, even if participants are being tracked.
        if (savedRegistrations != null) {
            // Get the external id's for all saved Registrations
            Set<String> externalIds = new HashSet<>();
            for (StringableRegistration savedRegistration : savedRegistrations) {
                externalIds.add(savedRegistration.externalId);
            }

            // Tracked participants are added after the saved ones, and the HashSet drops
            // duplicates, so two saved ids plus one tracked id equal to one of them give a request
            // with two ids.
            for (Registration mCurrentlyTrackingParticipant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                externalIds.add(mCurrentlyTrackingParticipant.ExternalId);
            }

            // Don't bother continuing if there are no external id's in this set of Registrations
            if (!externalIds.isEmpty()) {
                EventRetrofitApiClient.getLiveService()
                        .getResultsByExternalIdObservable(EventApp.getApp().getEventId(), externalIds)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<GetPersonalResultsResponse>() {
                            // Completion calls nothing, so the listener learns of success only
                            // through handleResultsData.
                            @Override
                            public void onCompleted() {
                                // Nothing needed yet
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (listener != null) {
                                    listener.handleError(e);
                                }
                            }

                            @Override
                            public void onNext(GetPersonalResultsResponse getPersonalResultsResponse) {
                                // Pass the results on to the listener
                                if (listener != null) {
                                    // The response's Results list is handed over as received,
                                    // already on the main thread.
                                    listener.handleResultsData(getPersonalResultsResponse.Results);
                                }
                            }
                        });
            }
        }
    }

    public interface ResultsManagerListener {
        void handleResultsData(List<ParticipantResult> resultData);
        void handleError(Throwable e);
    }
}
