/*
 * Caches the event's race model in a static field and fills it asynchronously from the event info
 * service. On first use, getEventRacesModel starts a load and returns null; when the load
 * succeeds, the model is stored and posted on the default EventBus. reset clears the cache and
 * reloads it without posting. getRaceSummary reads only the cache and never starts a load.
 */
package com.dornevik.eventapp.livetracking.helpers;

import android.support.annotation.Nullable;

import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.EventInfoServiceApi;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import nl.sybelix.common.api.ApiCallback;

import org.greenrobot.eventbus.EventBus;

public class EventRacesHelper {
    private static EventRacesModel eventRacesModel;

    @Nullable
    public static EventRacesModel getEventRacesModel() {
        if (eventRacesModel == null) {
            getRace(true);
            // Each call made while the cache is empty starts another request.
            return null;
        }

        return eventRacesModel;
    }

    private static void getRace(boolean postEvent) {
        int eventId = EventApp.getApp().getEventId();
        EventInfoServiceApi.GetEventTracks(eventId, new ApiCallback<EventRacesModel>() {
            @Override
            public void onSuccess(EventRacesModel model) {
                eventRacesModel = model;

                if (postEvent) {
                    EventBus.getDefault().post(eventRacesModel);
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    @Nullable
    public static EventRacesModel.EventRaceSummary getRaceSummary(int raceId) {
        return (eventRacesModel != null) ? eventRacesModel.getRaceById(raceId) : null;
    }

    public static void reset() {
        eventRacesModel = null;
        EventRacesHelper.getRace(false);
    }
}
