package com.dornevik.eventapp.util;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.api.models.RaceDisplayModel;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import java.util.List;

import nl.jalnedex.projectx.events.R;

/**
 * Utility class to create Poi's from events and filter them based on the displayed map distance.
 */
public class MapPoiUtil {

    /**
     * Creates the start POI based on the event details and route
     *
     * @param app                 - the event app
     * @param mEventRacesModel    - the event
     * @param currentTappedDetail - a race detail belonging to the event
     * @return PointOfInterestSummary if the current tapped detail has a route, null if it doesn't have a route.
     */
    @Nullable
    public static EventRacesModel.PointOfInterestSummary createStartPoi(EventApp app, EventRacesModel mEventRacesModel, RaceDisplayModel currentTappedDetail) {

        // The inner class needs an enclosing model instance. It is built before the route check
        // and dropped when there is no route.
        EventRacesModel.PointOfInterestSummary definiteStartPoi = mEventRacesModel.new PointOfInterestSummary();
        definiteStartPoi.Name = app.getString(R.string.event_course_map_poi_start);
        definiteStartPoi.Type = 1; // Sets type to specify it is a 'start' type.
        definiteStartPoi.IncludeInTour = true;

        // Returns null when routeLine, its point list, or the list's contents are missing.
        if (currentTappedDetail.routeLine != null && currentTappedDetail.routeLine.getPoints() != null && currentTappedDetail.routeLine.getPoints().size() != 0) {
            // The first route point is the start.
            LatLng startPoint = currentTappedDetail.routeLine.getPoints().get(0);
            definiteStartPoi.Latitude = startPoint.latitude;
            definiteStartPoi.Longitude = startPoint.longitude;
        } else {
            definiteStartPoi = null;
        }

        return definiteStartPoi;
    }

    /**
     * Creates the finish POI based on the event details and route
     *
     * @param app                 - the event app
     * @param mEventRacesModel    - the event
     * @param currentTappedDetail - a race detail belonging to the event
     * @return PointOfInterestSummary if the current tapped detail has a route, null if it doesn't have a route.
     */
    @Nullable
    public static EventRacesModel.PointOfInterestSummary createFinishPoi(EventApp app, EventRacesModel mEventRacesModel, RaceDisplayModel currentTappedDetail) {

        EventRacesModel.PointOfInterestSummary definiteFinishPoi = mEventRacesModel.new PointOfInterestSummary();
        definiteFinishPoi.Name = app.getString(R.string.event_course_map_poi_finish);
        definiteFinishPoi.Type = 2; // Sets type to specify it is a 'finish' type.
        definiteFinishPoi.IncludeInTour = true;

        if (currentTappedDetail.routeLine != null && currentTappedDetail.routeLine.getPoints() != null && currentTappedDetail.routeLine.getPoints().size() != 0) {
            List<LatLng> finishPoints = currentTappedDetail.routeLine.getPoints();
            // The last route point is the finish. On a one-point route, start and finish are the
            // same point.
            LatLng finishPoint = finishPoints.get(finishPoints.size() - 1);
            definiteFinishPoi.Latitude = finishPoint.latitude;
            definiteFinishPoi.Longitude = finishPoint.longitude;
        } else {
            definiteFinishPoi = null;
        }

        return definiteFinishPoi;
    }

    /**
     * Filter logic for showing and/or hiding POI's based on the currently displayed map distance.
     *
     * @param currentDisplayedDistance - currently displayed map distance.
     * @param poi                      - poi to filter
     * @return true if the POI should be shown, false if it should be filtered out.
     */
    public static boolean showPoiByDistance(float currentDisplayedDistance, EventRacesModel.PointOfInterestSummary poi) {
        // Thresholds use the same unit as currentDisplayedDistance. Tour POIs always show. Below
        // 2000 everything shows, below 2500 importance 1+, below 5000 importance 2+, and
        // importance 3+ at any distance. E.g. at 3000, importance 1 is hidden and importance 2 is
        // shown.
        if (poi.IncludeInTour ||
                currentDisplayedDistance < 2000 ||
                (currentDisplayedDistance < 2500 && poi.Importance > 0) ||
                (currentDisplayedDistance < 5000 && poi.Importance > 1) ||
                poi.Importance > 2) {
            return true;
        }
        return false;
    }
}
