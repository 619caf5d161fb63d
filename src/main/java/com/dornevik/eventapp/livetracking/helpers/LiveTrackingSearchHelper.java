/*
 * Searches the live tracking service for participants by term and can follow each match. Each
 * search reads the event id from a resource and sends the query. On success it follows every
 * non-null registration when startFollowing is set, then posts the response on the default
 * EventBus. On failure it posts a LiveErrorEvent with code 1. The callback overload also passes
 * its results to a caller-supplied callback.
 */
package com.dornevik.eventapp.livetracking.helpers;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.livetracking.events.LiveErrorEvent;
import com.dornevik.eventapp.livetracking.models.FindParticipantsResponse;
import com.dornevik.eventapp.livetracking.models.FollowRequest;
import com.sybelix.trainingplans.R;

import nl.sybelix.common.api.ApiCallback;

import org.greenrobot.eventbus.EventBus;

public class LiveTrackingSearchHelper {

    /**
     * Delegates with notifyServer set to true, so each followed match is also reported to the
     * server.
     */
    public static void findParticipants(String mSearchTerm, boolean startFollowing) {
        findParticipants(mSearchTerm, startFollowing, true);
    }

    public static void findParticipants(String mSearchTerm, boolean startFollowing, final boolean notifyServer) {
        final EventApp app = EventApp.getApp();
        ApiCallback<FindParticipantsResponse> searchCallback = new ApiCallback<FindParticipantsResponse>() {
            @Override
            public void onSuccess(FindParticipantsResponse findParticipantsResponse) {
                // A null response is dropped: nothing is posted and no one is followed.
                if (findParticipantsResponse != null) {
                    // An empty result is posted as is, and no one is followed.
                    if (findParticipantsResponse.Registrations.isEmpty()) {
                        EventBus.getDefault().post(findParticipantsResponse);
                    }
                    else {
                        for (final Registration newParticipant : findParticipantsResponse.Registrations) {
                            // followParticipant first replaces any tracked entry with the same
                            // ExternalId. Once 25 participants are tracked, each further match
                            // shows an error dialog and is skipped, so a long result list is
                            // followed only up to that limit.
                            if(newParticipant != null && startFollowing) {
                                FollowRequestHelper.followParticipant(app.getApplicationContext(), newParticipant, new FollowRequest(), notifyServer);
                            }
                        }
                        EventBus.getDefault().post(findParticipantsResponse);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                EventBus.getDefault().post(new LiveErrorEvent(1, error));
            }
        };

        // The event id comes from the config_event_id integer resource.
        int eventId = app.getResources().getInteger(R.integer.config_event_id);
        EventLiveServiceApi.FindParticipants(eventId, mSearchTerm, searchCallback);
    }

    /**
     * callback is called without a null check, so it must not be null.
     */
    public static void findParticipants(String mSearchTerm, boolean startFollowing, final boolean notifyServer, final ApiCallback<FindParticipantsResponse> callback) {
        final EventApp app = EventApp.getApp();
        ApiCallback<FindParticipantsResponse> searchCallback = new ApiCallback<FindParticipantsResponse>() {
            @Override
            public void onSuccess(FindParticipantsResponse findParticipantsResponse) {
                // On a null response, neither the bus nor the caller's callback hears anything.
                if (findParticipantsResponse != null) {
                    // An empty result reaches only the bus; callback.onSuccess runs only for a
                    // non-empty list.
                    if (findParticipantsResponse.Registrations.isEmpty()) {
                        EventBus.getDefault().post(findParticipantsResponse);
                    }
                    else {
                        for (final Registration newParticipant : findParticipantsResponse.Registrations) {
                            if(newParticipant != null && startFollowing) {
                                FollowRequestHelper.followParticipant(app.getApplicationContext(), newParticipant, new FollowRequest(), notifyServer);
                            }
                        }
                        EventBus.getDefault().post(findParticipantsResponse);
                        // The bus is notified before the caller's callback, so subscribers see the
                        // response first.
                        callback.onSuccess(findParticipantsResponse);
                    }
                }
            }

            @Override
            public void onFailure(Throwable error) {
                EventBus.getDefault().post(new LiveErrorEvent(1, error));
                // A failure goes to both the bus and the caller's callback, in that order.
                callback.onFailure(error);
            }
        };

        int eventId = app.getResources().getInteger(R.integer.config_event_id);
        EventLiveServiceApi.FindParticipants(eventId, mSearchTerm, searchCallback);
    }
}
