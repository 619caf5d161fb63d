package com.dornevik.eventapp.livetracking.helpers;

import android.content.Context;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventLiveServiceApi;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.livetracking.models.FollowRequest;
import com.dornevik.eventapp.livetracking.settings.LiveTrackingSettings;
import com.dornevik.eventapp.ui.MmtDialogHelpers;

import java.util.List;

import nl.sybelix.common.AnalyticsWrapper;
import nl.sybelix.common.R;
import nl.sybelix.common.StringFormatter;
import nl.sybelix.common.api.EmptyCallback;
import nl.sybelix.common.util.StringUtil;

import timber.log.Timber;

/**
 * This class wraps the logic concerning following  and unfollowing participants
 */
public class FollowRequestHelper {

    /**
     * Follows a participant and notifies the server.
     *
     * @param context        The context on which to call this method.
     * @param searchResult   A registration object to follow.
     * @param followRequest  The follow request sent to the server.
     */
    public static void followParticipant(final Context context, final Registration searchResult, final FollowRequest followRequest){
        // Always notifies the server.
        followParticipant(context, searchResult, followRequest, true);
    }

    /**
     * Do the actual following of a participant.
     *
     * @param context        The context on which to call this method.
     * @param searchResult   A registration object to follow.
     * @param followRequest  The follow request sent to the server.
     * @param notifyServer   Whether to notify the server.
     */
    public static void followParticipant(final Context context, final Registration searchResult, final FollowRequest followRequest, boolean notifyServer){
        // Sent before validation, so the analytics event fires even when the call returns early.
        AnalyticsWrapper.sendButtonPressEvent(EventApp.getApp().getString(R.string.analytics_button_press_live_tracking_search_add_athlete));

        // Matching below relies on ExternalId, so a registration without one is logged and
        // dropped.
        if(searchResult == null || StringUtil.isNullOrEmpty(searchResult.ExternalId)) {
            Timber.e("Registration or Registration.ExternalId is null in method followParticipant!");
            return;
        }

        // Remove an earlier instance of this participant with the same ExternalId
        List<Registration> currentlyTrackingParticipants = EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants;
        // Removing before the limit check lets re-following a tracked participant replace it
        // instead of counting twice. The break is needed: continuing the loop after remove would
        // risk ConcurrentModificationException.
        for (final Registration participant : currentlyTrackingParticipants) {
            if (participant.ExternalId.equals(searchResult.ExternalId)){
                currentlyTrackingParticipants.remove(participant);
                break;
            }
        }

        // At most 25 participants are tracked. With 25 tracked and a new ExternalId, the dialog is
        // shown and nothing is added or sent. With 25 tracked including the same ExternalId,
        // removal drops the list to 24 and the participant is re-added.
        if (currentlyTrackingParticipants.size() >= 25) {
            String message = EventApp.getApp().getString(nl.jalnedex.projectx.events.R.string.event_timing_live_tracking_max_25_participants_message);
            StringFormatter format = StringFormatter.from(message).with("maximum", "25");
            MmtDialogHelpers.showFoutMelding(context, EventApp.getApp().getString(R.string.error), format.format());

            return;
        }

        currentlyTrackingParticipants.add(searchResult);

        // With notifyServer false the participant is tracked only locally; the server reply is
        // ignored either way.
        if(notifyServer){
            EventLiveServiceApi.Follow(EventApp.getApp().getEventId(), searchResult.ExternalId, followRequest, new EmptyCallback<>());
        }
    }

    /**
     * Unfollows the tracked registration with the same ExternalId; otherwise just the analytics
     * event is sent. Clears the stored setting, then the list, then notifies the server.
     */
    public static void unFollowParticipant(Registration searchResult){
        AnalyticsWrapper.sendButtonPressEvent(EventApp.getApp().getString(R.string.analytics_button_press_live_tracking_unfollow));

        Registration tracked = EventApp.getApp().getLiveTrackingManager().getRegistrationByExternalId(searchResult.ExternalId);
        if(tracked != null) {
            LiveTrackingSettings.stopFollowing(EventApp.getApp().getEventId(), searchResult.ExternalId);
            EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants.remove(tracked);

            // Notify the endpoint that this participant should be removed!
            EventLiveServiceApi.Unfollow(EventApp.getApp().getEventId(), searchResult.ExternalId, new EmptyCallback<>());
        }
    }
}
