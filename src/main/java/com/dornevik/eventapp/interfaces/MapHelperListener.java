/*
 * Callbacks a map helper uses to pass race tracks and points of interest to its host, report
 * marker and info-window taps on a point, and signal errors by integer code.
 */
package com.dornevik.eventapp.interfaces;

import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import java.util.List;

public interface MapHelperListener {
    void setTracks(EventRacesModel model);
    void setPois(List<EventRacesModel.PointOfInterestSummary> pois);
    void onMarkerClicked(EventRacesModel.PointOfInterestSummary selectedPoi);
    void onInfoWindowClicked(EventRacesModel.PointOfInterestSummary selectedPoi);
    void displayError(int errorCode);
}
