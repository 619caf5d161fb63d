/*
 * Holds the map state for one race on the tracking view: its id and color, the route and outline
 * polylines, its points of interest, distance markers and a drawn flag. The static colors list is
 * a shared palette built once when the class loads.
 */
package com.dornevik.eventapp.api.models;

import android.graphics.Color;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RaceDisplayModel {

    public int raceId;

    public int raceColor;

    public Polyline routeLine;
    public Polyline routeOutline;
    public ArrayList<EventRacesModel.PointOfInterestSummary> allPoisForTrack;
    public ArrayList<EventRacesModel.PointOfInterestSummary> timelines;
    public ArrayList<EventRacesModel.PointOfInterestSummary> filteredPois;
    public List<Marker> mDistanceMarkers;
    public boolean hasBeenDrawn = false;

    public static List<Integer> colors;
    static {
        colors = new LinkedList<>();
        colors.add(Color.rgb(232, 83, 12));
        colors.add(Color.rgb(91,10,255));
        colors.add(Color.rgb(12, 232, 150));
        colors.add(Color.rgb(255,160,0));
        colors.add(Color.rgb(255,0,0));
        colors.add(Color.rgb(219,12,232));
        colors.add(Color.rgb(0,194,255));
        colors.add(Color.rgb(0,255,0));
        colors.add(Color.rgb(183,232,12));
        colors.add(Color.rgb(255,126,10));

        // Replace every color with its opaque inverse
        List<Integer> invertedColors = new LinkedList<>();
        // Each channel is subtracted from 255 and shifted back into place. The channels are then
        // summed, and full alpha is ORed on top. For example, rgb(232, 83, 12) becomes rgb(23,
        // 172, 243).
        for (Integer color:colors) {
            int red = 255 - ((color >> 16) & 0xFF) << 16;
            int green =255 - ((color >> 8) & 0xFF) << 8;
            int blue = 255 - ((color >> 0) & 0xFF);
            int alpha = 255;
            invertedColors.add(alpha <<24 | red + green + blue);
        }
        colors = invertedColors;
    }

    /**
     * timelines is stored as given, while the POI, filtered POI and distance marker lists start
     * empty. raceColor and the polylines keep their default values.
     */
    public RaceDisplayModel(int Id, ArrayList<EventRacesModel.PointOfInterestSummary> timelines) {
        raceId = Id;
        allPoisForTrack = new ArrayList<>();
        filteredPois = new ArrayList<>();
        mDistanceMarkers = new ArrayList<>();
        this.timelines = timelines;
    }
}
