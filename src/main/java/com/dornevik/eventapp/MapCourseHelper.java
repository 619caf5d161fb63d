package com.dornevik.eventapp;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Debug;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dornevik.eventapp.api.models.RaceDisplayModel;
import com.dornevik.eventapp.config.ConfigManager;
import com.dornevik.eventapp.interfaces.MapHelperListener;
import com.dornevik.eventapp.livetracking.helpers.EventRacesHelper;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.util.MapPoiUtil;
import com.dornevik.eventapp.util.MapUtil;
import nl.jalnedex.core.maps.MarkerUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;

import timber.log.Timber;

/**
 * Class for controlling and setting up the map with routes
 */
public class MapCourseHelper implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final String TAG = MapCourseHelper.class.getSimpleName();
    @NonNull
    private final GoogleMap mMap;
    private final MapView mMapView;

    /**
     * Width in dp; the route line is drawn 2 dp narrower than its outline.
     */
    public static final int POLYLINE_WIDTH = 7;

    private final MarkerOptions mBaseMarkerOptions;

    @NonNull
    private final FragmentActivity mActivity;

    // This map contains the data needed for each race, including filtered POIs/markers/route colors
    public final HashMap<Integer, RaceDisplayModel> mRacesForDisplay;

    /**
     * The sentinels are negative so they cannot collide with the positive POI types the filters
     * use.
     */
    public static final int POI_TYPE_NONE = -1;
    public static final int POI_TYPE_ALL = -2;
    public static final int POI_TYPE_ACTIVITY_MAP_FRAGMENT = -3;
    // Race data, set in the constructor and in getRaceCourse()
    @Nullable
    private EventRacesModel mEventRacesModel;

    public Handler mMemoryCheckHandler = new Handler();
    private Runnable checkMemoryRunnable;

    // The track that is currently drawn on the map
    private int mCurrentlyDisplayedTrack;

    // The distance that is shown on the mapview
    private float mDisplayedDistance;

    //should we show the distance markers
    private boolean mShowDistanceIndicators = false;

    //list with all races that are currently visible
    private final List<Integer> mVisibleRaces = new ArrayList<>();

    private MapHelperListener mListener;

    /**
     * Keys are POI types. The map is null until filterPoisForDisplay runs, and a missing key means
     * hidden.
     */
    private HashMap<Integer, Boolean> mMarkersEnabledByFilterDictionary;
    //what POIS last where set that should be shown, used for functions that changes POIS on map
    private Integer mPoiTypesToDisplay;

    private LatLng mEventLocation;
    private int mHeight;
    private int mWidth;

    private boolean mEnableLocation = false;

    private static final int MINIMUM_ZOOM_LEVEL_FOR_DISTANCE_MARKERS = 14;

    /**
     * Class to handle the map
     */
    public MapCourseHelper(final MapView mapView, @NonNull GoogleMap map, @NonNull FragmentActivity activity) {
        // Grab local reference to GoogleMap
        mMapView = mapView;
        mMap = map;
        mActivity = activity;
        // The view can still be 0 by 0 before layout; setCameraToDrawnRoutes reads the size again
        // when it is 0.
        mHeight = mapView.getHeight();
        mWidth = mapView.getWidth();

        mBaseMarkerOptions = new MarkerOptions();

        // Create store for race data
        mRacesForDisplay = new LinkedHashMap<Integer, RaceDisplayModel>();

        // Set eventRaces to the cached local or webmodel
        mEventRacesModel = EventRacesHelper.getEventRacesModel();

        double latitude = 0;
        double longitude = 0;

        if (ConfigManager.getInstance() != null && ConfigManager.getInstance().getEventConfigurationModel() != null) {
            latitude = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Latitude;
            longitude = ConfigManager.getInstance().getEventConfigurationModel().Configuration.Longitude;
        }

        // A coordinate with either value exactly 0 counts as unset, so the camera stays where it
        // is.
        if (latitude != 0.0 && longitude != 0.0) {
            mEventLocation = new LatLng(latitude, longitude);
            MapUtil.tryMoveCamera(mMapView, mEventLocation, 12, false);
        }

        // Restarts the app when the remaining heap space gets low, checked every 5 seconds
        checkMemoryRunnable = new Runnable() {
            @Override
            public void run() {
                Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) / new Double((1048576));
                Double available = new Double(Debug.getNativeHeapSize()) / 1048576.0;
                Double free = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                // Only the Java heap decides the restart: totalMemory reaching 90% of maxMemory,
                // so 230.4 MB of a 256 MB limit. The native heap figures are only logged.
                if (Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory() * 0.9) {
                    Log.d("debug", " =================================");
                    Log.d("debug", "heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
                    Log.d("debug", "memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
                    Log.d("debug", "RESTARTING APP DUE TO LOW REMAINING HEAP SPACE");
                    EventApp.getApp().restart();
                }
                // The runnable reschedules itself every 5000 ms whether or not it restarted. Each
                // post starts another chain, and onPause removes all of them.
                mMemoryCheckHandler.postDelayed(this, 5000);
            }
        };

        // The memory check starts as soon as the helper is built. onResume posts it again.
        mMemoryCheckHandler.post(checkMemoryRunnable);
    }

    // Activates location services of the device on the Google Map
    public void tryEnableLocation(boolean enableLocation) {
        // The flag is stored so the permission callback can retry with the same value once the
        // user grants access.
        this.mEnableLocation = enableLocation;

        if (mMap != null) {
            // Without permission only a request is made. Map listeners are set after the grant,
            // when onRequestPermissionsResult calls this method again.
            if (!PermissionsManager.hasGPSPermissions(EventApp.getApp().getContext())) {
                PermissionsManager.requestGPSPermissions(mActivity);
            } else {
                // The exception is logged rather than rethrown, and the listeners are still set
                // afterwards.
                try {
                    mMap.setMyLocationEnabled(enableLocation);
                } catch (Exception ex) {
                    Timber.e(ex);
                }

                // Listeners are installed only on the path where permission is present.
                setMapListeners();
            }
        }
    }

    public void moveMapToCurrentLocation() {
        Location location = mMap.getMyLocation();
        if (location != null)
            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    public boolean isLocationEnabled() {
        return mMap.isMyLocationEnabled();
    }

    @Nullable
    public List<Coordinate> getTrackCourse(int trackId, boolean bypassCaching) {
        String encoded = null;

        if (mEventRacesModel != null) {
            for (EventRacesModel.EventRaceSummary raceSummary : mEventRacesModel.Races) {
                if (raceSummary.Id == trackId) {
                    // The loop does not stop at the first match; if ids repeat, the last matching
                    // race supplies the path. The result is null when there is no model, no
                    // matching race or no encoded path.
                    if (!bypassCaching) {
                        encoded = raceSummary.tryGetPathEncoded();
                    } else {
                        encoded = raceSummary.PathEncoded;
                    }
                }
            }
        }

        if (encoded != null) {
            return CoordinateUtil.convertLatLngToCoordinate(PolylineUtil.decodePoly(encoded));
        }

        return null;
    }

    /**
     * Gets the race path from the internal race model
     */
    public void getRaceCourse(Integer raceId, Integer poiTypeToDisplay, boolean showDistanceIndicators) {
        mPoiTypesToDisplay = poiTypeToDisplay;
        mShowDistanceIndicators = showDistanceIndicators;
        // raceId is unboxed, so a null id throws here.
        getRaceCourse(raceId.intValue());
    }

    /**
     * Overload for course map, defaults to first race
     */
    public void getRaceCourse(Integer poiTypeToDisplay, boolean showDistanceIndicators) {
        mPoiTypesToDisplay = poiTypeToDisplay;
        mShowDistanceIndicators = showDistanceIndicators;
        // 0 makes getRaceCourse(int) display the first race of the model.
        getRaceCourse(0);
    }

    /**
     * Gets the course for the given track id
     */
    private void getRaceCourse(final int trackId) {
        EventRacesModel eventRacesModel = EventRacesHelper.getEventRacesModel();

        if (eventRacesModel != null) {
            if (mActivity != null) {
                mEventRacesModel = eventRacesModel;

                for (EventRacesModel.EventRaceSummary curRaceSummary : mEventRacesModel.Races) {
                    // Every race gets a new display model, replacing any earlier one with the same
                    // id, so its drawn state and color start from the model's defaults.
                    mRacesForDisplay.put(curRaceSummary.Id, new RaceDisplayModel(curRaceSummary.Id, curRaceSummary.getTimelines()));
                }

                if (!mEventRacesModel.Races.isEmpty()) {
                    //send data to activity so we can create the bottomsheet
                    if (mListener != null) mListener.setTracks(mEventRacesModel);

                    // 0 means "first race", so a race with id 0 cannot be picked explicitly; it
                    // resolves to whichever race is first.
                    if (trackId == 0) {
                        displaySingleRace(mEventRacesModel.Races.get(0).Id, false);
                    } else {
                        displaySingleRace(trackId, false);
                    }
                } else if (mListener != null) mListener.displayError(R.string.event_course_map_no_route_found);
            }
        } else if (mActivity != null && mListener != null) {
            // Show error specific to a network error retrieving the model
            mListener.displayError(nl.jalnedex.core.R.string.dialog_shared_network_error_message);
        }
    }

    //display a single race and all its pois
    public void displaySingleRace(int raceId, boolean showSingleRace) {
        // RemovePois must run before mMap.clear(). It walks the POIs that still hold marker
        // references and nulls them, so no later remove() call targets a cleared marker.
        if (showSingleRace) {
            //remove all current pois from map
            RemovePois();

            //clear all visible races
            mVisibleRaces.clear();

            //mark all races as not drawn, so they get re-rendered
            for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
                // mMap.clear() also removes the route polylines, so every race must be flagged as
                // not drawn, or DrawRoute would skip it.
                raceDisplayModel.hasBeenDrawn = false;
            }
            mMap.clear();
        }

        // The zoom check is strict: zoom 14.0 shows no distance pins, 14.1 does.
        if (mShowDistanceIndicators && mMap.getCameraPosition().zoom > MINIMUM_ZOOM_LEVEL_FOR_DISTANCE_MARKERS) {
            addDistanceMarkers(raceId);
        }

        if (mEventRacesModel != null) {
            for (EventRacesModel.EventRaceSummary raceSummary : mEventRacesModel.Races) {
                if (raceSummary.Id == raceId) {
                    // The current track only changes when raceId matches a race in the model. An
                    // unknown id leaves the previous track current.
                    mCurrentlyDisplayedTrack = raceId;

                    // Create if not yet present
                    if (!mRacesForDisplay.containsKey(raceId)) {
                        mRacesForDisplay.put(raceSummary.Id, new RaceDisplayModel(raceSummary.Id, raceSummary.getTimelines()));
                    }

                    // Create/redraw if not having been drawn yet
                    if (!mRacesForDisplay.get(raceId).hasBeenDrawn) {
                        DrawRoute(raceSummary);
                        mRacesForDisplay.get(raceId).hasBeenDrawn = true;
                    }

                    if (mListener != null) mListener.setPois(raceSummary.getPointsOfInterest());

                    //set pois on new information and then add them to map
                    addPoisToInterface(raceSummary.Id, true);

                    for (EventRacesModel.PointOfInterestSummary timeline : raceSummary.getTimelines()) {
                        LatLng timeLineLatLng = new LatLng(timeline.Latitude, timeline.Longitude);
                    }
                }
            }
        }
    }

    /***
     * add distance markers to the map
     */
    private void addDistanceMarkers(int raceId) {
        if (mEventRacesModel != null) {
            final RaceDisplayModel raceToDisplay = mRacesForDisplay.get(raceId);

            // Pins are placed along routeLine, so nothing happens until the route has been drawn.
            // When displaySingleRace draws a race for the first time, the pins only appear on a
            // later camera idle.
            if (raceToDisplay != null && raceToDisplay.routeLine != null && raceToDisplay.hasBeenDrawn) {
                // Remove existing markers
                if (raceToDisplay.mDistanceMarkers != null && !raceToDisplay.mDistanceMarkers.isEmpty()) {
                    for (Marker marker : raceToDisplay.mDistanceMarkers) {
                        marker.remove();
                    }
                }
                List<LatLng> routePoints = raceToDisplay.routeLine.getPoints();

                // The pin interval follows the race distance. 42195 m gives 1000, 60000 m gives
                // 5000 and 100000 m gives 10000.
                double betweenPinsInMeters = 1000;

                EventRacesModel.EventRaceSummary currentEventRace = EventRacesHelper.getRaceSummary(raceToDisplay.raceId);

                if (currentEventRace != null && currentEventRace.DistanceInM >= 45000) {
                    if (currentEventRace.DistanceInM >= 45000 && currentEventRace.DistanceInM < 75000) {
                        betweenPinsInMeters = 5000;
                    } else if (currentEventRace.DistanceInM >= 75000) {
                        betweenPinsInMeters = 10000;
                    }
                }

                //add pins at the chosen interval, in miles instead of kilometers for non-metric units
                List<Coordinate> pinCoordinates = CoordinateUtil.coordinatesWithDistanceInBetween(CoordinateUtil.convertLatLngToCoordinate(routePoints), EventApp.getApp().getSettings().speedUnitIsMetric() ? betweenPinsInMeters : 1.6093439 * betweenPinsInMeters);

                raceToDisplay.mDistanceMarkers = new ArrayList<>();

                GradientDrawable shape = (GradientDrawable) EventApp.getApp().getContext().getResources().getDrawable(R.drawable.marker_dot);
                shape.setColor(raceToDisplay.raceColor);

                for (int i = 0; i < pinCoordinates.size(); i++) {
                    Coordinate currentCoordinate = pinCoordinates.get(i);

                    // Each pin's icon is labelled (i + 1), so the first pin along the route shows
                    // "1".
                    raceToDisplay.mDistanceMarkers.add(this.mMap.addMarker(mBaseMarkerOptions.position(new LatLng(currentCoordinate.Latitude, currentCoordinate.Longitude)).anchor(0.5f, 0.5f).title((i + 1) * (betweenPinsInMeters / 1000) + " " + (EventApp.getApp().getSettings().speedUnitIsMetric() ? EventApp.getApp().getContext().getString(nl.sybelix.common.R.string.kilometers) : EventApp.getApp().getContext().getString(nl.sybelix.common.R.string.miles)))
                            .icon(BitmapDescriptorFactory.fromBitmap(MarkerUtil.createDistanceBitmap(EventApp.getApp().getContext(), shape, (i + 1) + "", raceToDisplay.raceColor)))));
                }
            }
        }
    }

    private void tryAddStartAndFinishPois(@NonNull RaceDisplayModel raceDisplayModel) {
        if (raceDisplayModel.filteredPois != null) {
            //check if there are any start and finish pois
            if (raceDisplayModel.filteredPois.size() == 0) {
                EventRacesModel.PointOfInterestSummary start = MapPoiUtil.createStartPoi(EventApp.getApp(), mEventRacesModel, raceDisplayModel);
                EventRacesModel.PointOfInterestSummary finish = MapPoiUtil.createFinishPoi(EventApp.getApp(), mEventRacesModel, raceDisplayModel);

                // Synthetic start and finish POIs need filter keys 1 and 2 set to true. While no
                // filter has been applied, none are added.
                if (start != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(1) != null && mMarkersEnabledByFilterDictionary.get(1)) {
                    raceDisplayModel.filteredPois.add(start);
                }
                if (finish != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(2) != null && mMarkersEnabledByFilterDictionary.get(2)) {
                    raceDisplayModel.filteredPois.add(MapPoiUtil.createFinishPoi(EventApp.getApp(), mEventRacesModel, raceDisplayModel));
                }

            } else {

                int _POIFirstIndex = 0;
                // Both ends are read before any insert, so adding a start at index 0 does not
                // shift which entry counts as last.
                int _POIlastIndex = raceDisplayModel.filteredPois.size() - 1;

                EventRacesModel.PointOfInterestSummary firstPoi = raceDisplayModel.filteredPois.get(_POIFirstIndex);
                EventRacesModel.PointOfInterestSummary lastPoi = raceDisplayModel.filteredPois.get(_POIlastIndex);

                //check if first poi is a start poi
                if (firstPoi != null && firstPoi.Type != 1) {
                    EventRacesModel.PointOfInterestSummary start = MapPoiUtil.createStartPoi(EventApp.getApp(), mEventRacesModel, raceDisplayModel);

                    if (start != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(1) != null && mMarkersEnabledByFilterDictionary.get(1)) {
                        raceDisplayModel.filteredPois.add(_POIFirstIndex, start);

                    }
                }

                //check if there is a finish poi
                boolean hasFinish = false;
                for (EventRacesModel.PointOfInterestSummary poi : raceDisplayModel.filteredPois) {
                    hasFinish |= poi != null && poi.Type == 2;
                }
                if (lastPoi != null && !hasFinish) {
                    EventRacesModel.PointOfInterestSummary finish = MapPoiUtil.createFinishPoi(EventApp.getApp(), mEventRacesModel, raceDisplayModel);

                    if (finish != null && mMarkersEnabledByFilterDictionary != null && mMarkersEnabledByFilterDictionary.get(2) != null && mMarkersEnabledByFilterDictionary.get(2)) {
                        raceDisplayModel.filteredPois.add(finish);
                    }
                }
            }

        }
    }

    /**
     * Filter the markers shown on the map
     */
    public void filterPoisForDisplay(HashMap<Integer, Boolean> eventMarkersDictionary) {
        if (eventMarkersDictionary != null) {
            // Markers are removed while the old filteredPois still references them. Replacing the
            // list first would leave them on the map.
            RemovePois();

            mMarkersEnabledByFilterDictionary = eventMarkersDictionary;

            RaceDisplayModel raceDisplayModel = null;
            if (mRacesForDisplay.containsKey(mCurrentlyDisplayedTrack)) {
                raceDisplayModel = mRacesForDisplay.get(mCurrentlyDisplayedTrack);
            }

            if (raceDisplayModel != null) {
                //clear all pois
                raceDisplayModel.filteredPois = new ArrayList<>();

                //filter the pois and add only pois that need to be displayed
                for (EventRacesModel.PointOfInterestSummary filteredPoi : raceDisplayModel.allPoisForTrack) {
                    //filter out types 101, 201 and 202
                    if (filteredPoi.Type != 101 && filteredPoi.Type != 201 && filteredPoi.Type != 202) {
                        Boolean showOnMap = eventMarkersDictionary.get(filteredPoi.Type);
                        if (showOnMap != null && showOnMap) {
                            raceDisplayModel.filteredPois.add(filteredPoi);
                        }
                    }
                }

                //update list of displayed pois in bottomsheet
                if (mListener != null) mListener.setPois(raceDisplayModel.filteredPois);

                //update list of displayed pois in map
                addPoisToInterface(raceDisplayModel.raceId, false);
            }
        }
    }

    /**
     * Sets the map with all the markers
     *
     * @param raceId
     * @param setAllPois replaces the filtered POIs with all POIs of the track
     */
    private void addPoisToInterface(int raceId, boolean setAllPois) {
        // Clear all current POIs from the map
        RemovePois();

        final RaceDisplayModel raceDisplayModel = mRacesForDisplay.get(raceId);

        if (raceDisplayModel != null) {
            //check if all information has been added
            if ((raceDisplayModel.filteredPois == null || raceDisplayModel.filteredPois.size() == 0) && (raceDisplayModel.allPoisForTrack == null || raceDisplayModel.allPoisForTrack.size() == 0)) {

                //if there are no filtered pois for display find all pois in the track when this method was called("allPois")
                for (EventRacesModel.EventRaceSummary raceSummary : mEventRacesModel.Races) {
                    if (raceSummary.Id == raceId) {
                        raceDisplayModel.allPoisForTrack = raceSummary.getPointsOfInterest();
                    }
                }
            }

            // Check for current track drawn on map to avoid inconsistencies with see-all enabled maps
            if (isRaceVisible(raceId)) {
                if (setAllPois) {
                    // A copy, so the start and finish POIs that tryAddStartAndFinishPois inserts
                    // stay out of the race's own list of points.
                    raceDisplayModel.filteredPois = new ArrayList<>(raceDisplayModel.allPoisForTrack);
                }

                tryAddStartAndFinishPois(raceDisplayModel);

                // Set the markers if there is a type to filter on
                if (mPoiTypesToDisplay != POI_TYPE_NONE) {
                    if (mPoiTypesToDisplay == POI_TYPE_ALL) {
                        // Go through all POIs to set the POI markers to the map
                        for (EventRacesModel.PointOfInterestSummary poi : raceDisplayModel.filteredPois) {
                            // In this mode 101 and 202 are never shown, and 201 is drawn as a
                            // start zone line instead of a marker.
                            if (poi.Type == 101 || poi.Type == 202) {
                                continue;
                            }
                            if (poi.Type != 201) {
                                // mDisplayedDistance stays 0 until the first camera idle after a
                                // zoom change.
                                if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                    poi.Marker = mMap.addMarker(new MarkerOptions().position(new LatLng(poi.Latitude, poi.Longitude)).title(poi.Name).icon(BitmapDescriptorFactory.fromResource(poi.getIconId())));
                                }
                            } else {
                                if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                    drawStartZone(poi);
                                }
                            }
                        }
                    } else if (mPoiTypesToDisplay == POI_TYPE_ACTIVITY_MAP_FRAGMENT) {
                        // Go through all POIs to set the POI markers to the map
                        for (EventRacesModel.PointOfInterestSummary poi : raceDisplayModel.filteredPois) {
                            // This mode shows only types 10, 11, 13, 101 and 201.
                            if (poi.Type == 10 || poi.Type == 11 || poi.Type == 201 || poi.Type == 101 || poi.Type == 13) {

                                if (poi.Type != 201) {
                                    if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                        poi.Marker = mMap.addMarker(new MarkerOptions()
                                                .position(new LatLng(poi.Latitude, poi.Longitude))
                                                .title(poi.Name)
                                                .icon(BitmapDescriptorFactory.fromResource(poi.getIconId())));
                                    }
                                } else {
                                    if (MapPoiUtil.showPoiByDistance(mDisplayedDistance, poi)) {
                                        drawStartZone(poi);
                                    }
                                }
                            }
                        }
                    } else {
                        // Or set only specific markers to the map when passing the filter set in other methods
                        for (EventRacesModel.PointOfInterestSummary poi : raceDisplayModel.filteredPois) {
                            // POIs are matched on icon id, so any type sharing an icon with the
                            // requested type also shows, as do start and finish icons. This branch
                            // applies no distance check.
                            if (poi.getIconId() == poi.getIconId(mPoiTypesToDisplay) || poi.getIconId() == poi.getIconId(1) || poi.getIconId() == poi.getIconId(2)) {
                                poi.Marker = mMap.addMarker(new MarkerOptions().position(new LatLng(poi.Latitude, poi.Longitude)).title(poi.Name).icon(BitmapDescriptorFactory.fromResource(poi.getIconId())));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Should draw a line on the start poi
     */
    private void drawStartZone(EventRacesModel.PointOfInterestSummary startPoi) {
        PolylineOptions plOpt;

        if (startPoi != null && startPoi.PolylineEncoded != null && startPoi.ColorHex != null) {
            List<LatLng> position = PolylineUtil.decodePoly(startPoi.PolylineEncoded);
            plOpt = new PolylineOptions();

            // Color.parseColor throws IllegalArgumentException for an unrecognised color string,
            // and nothing here catches it.
            plOpt.color(Color.parseColor(startPoi.ColorHex));

            for (LatLng polyPoint : position) {
                plOpt.add(polyPoint);
            }

            startPoi.mStartZone = mMap.addPolyline(plOpt.width(DpConverter.dpToPx(POLYLINE_WIDTH)));
        }
    }

    /**
     * Removes the POI from the Map (not delete from filteredPois objects)
     */
    private void RemovePois() {

        // Check the markerId in all raceDisplayModels, so none get left behind after switching track
        for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
            if (raceDisplayModel.filteredPois != null && raceDisplayModel.filteredPois.size() != 0) {
                for (EventRacesModel.PointOfInterestSummary filteredPoi : raceDisplayModel.filteredPois) {
                    if (filteredPoi.Marker != null) {
                        filteredPoi.Marker.remove();
                        filteredPoi.Marker = null;
                    }

                    if (filteredPoi.mStartZone != null) {
                        filteredPoi.mStartZone.remove();
                        filteredPoi.mStartZone = null;
                    }

                    if (filteredPoi.mStartZoneMarker != null) {
                        filteredPoi.mStartZoneMarker.remove();
                        filteredPoi.mStartZoneMarker = null;
                    }
                }
            }
        }
    }

    public boolean isRaceVisible(int raceId) {
        return mVisibleRaces.contains(raceId);
    }

    // Draws the (new) route line on the map
    private void DrawRoute(final EventRacesModel.EventRaceSummary eventRace) {
        RaceDisplayModel currentRaceDisplayModel = mRacesForDisplay.get(eventRace.Id);

        if (currentRaceDisplayModel != null) {
            //remove existing line from map
            if (currentRaceDisplayModel.routeLine != null && currentRaceDisplayModel.routeOutline != null) {
                currentRaceDisplayModel.routeLine.remove();
                currentRaceDisplayModel.routeOutline.remove();
            }

            // The race counts as visible even when it has no path, so its POIs are still drawn.
            mVisibleRaces.add(eventRace.Id);

            if (eventRace.tryGetPathEncoded() == null) {
                if (!eventRace.shouldKeepSecret()) {
                    // Do not show this error when race is secret
                    Toast.makeText(mActivity, EventApp.getApp().getContext().getString(R.string.event_course_map_no_route_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                List<LatLng> position = PolylineUtil.decodePoly(eventRace.tryGetPathEncoded());
                PolylineOptions plOpt = new PolylineOptions();

                for (LatLng polyPoint : position) {
                    plOpt.add(polyPoint);
                }

                // assign colors
                setColors();

                currentRaceDisplayModel.routeOutline = mMap.addPolyline(plOpt.width(DpConverter.dpToPx(POLYLINE_WIDTH)).color(EventApp.getApp().getResources().getColor(nl.sybelix.common.R.color.app_transparant_white)).zIndex(1));
                currentRaceDisplayModel.routeLine = mMap.addPolyline(plOpt.width(DpConverter.dpToPx(POLYLINE_WIDTH - 2)).color(currentRaceDisplayModel.raceColor).zIndex(2));
                currentRaceDisplayModel.hasBeenDrawn = true;


                // The camera is refitted after every drawn route, so it covers all routes drawn so
                // far.
                setCameraToDrawnRoutes();
            }
        }
    }

    /**
     * Checks which routes are currently drawn on the map, and calculte new bounds and centering of the camera
     */
    private void setCameraToDrawnRoutes() {
        // builder.build() throws IllegalStateException when no point was included; the catch below
        // absorbs that.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
            if (raceDisplayModel.routeLine != null && raceDisplayModel.hasBeenDrawn) {
                for (LatLng boundPoint : raceDisplayModel.routeLine.getPoints()) {
                    builder.include(boundPoint);

                }
            }
        }

        //mapview did not have layoutparams in onMapReady yet
        if (mWidth == 0 && (mMapView != null)) {
            mWidth = mMapView.getWidth();
        }

        if (mHeight == 0 && (mMapView != null)) {
            mHeight = mMapView.getHeight();
        }

        try {
            if (mMap != null) {
                //use map-dimensions for better bounds
                if (mHeight != 0 && mWidth != 0) {
                    // 20 is the padding in pixels around the bounds.
                    MapUtil.tryMoveCameraToBounds(mMap, builder.build(), mWidth, mHeight, 20);
                } else {
                    //use display dimensions instead
                    MapUtil.tryMoveCameraToBounds(mMap, builder.build(), EventApp.getApp().getResources().getDisplayMetrics().widthPixels, EventApp.getApp().getResources().getDisplayMetrics().heightPixels, 20);
                }
            }
        } catch (Exception ex) {
            //no acces to map or map is not inflated
        }
    }

    /**
     * Assign colors for each drawn route
     */
    private void setColors() {
        int i = 0;

        for (RaceDisplayModel curRaceDisplayModel : mRacesForDisplay.values()) {
            // Only assign color if not done before
            if (curRaceDisplayModel.raceColor == 0) {
                // Colors cycle. With 3 colors the fourth uncolored race gets colors[0] again. i
                // only advances for races that receive a color.
                if (i > RaceDisplayModel.colors.size() - 1) {
                    i = 0;
                }

                curRaceDisplayModel.raceColor = RaceDisplayModel.colors.get(i);
                i++;
            }
        }
    }

    /**
     * Sets some custom listeners
     */
    public void setMapListeners() {
        // Set the google maps OnCameraIdleListener to inform the listener
        //  when the camera finished changing position (pan/zoom)
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            // Keep track of last zoomlevel to see if it has changed since going idle
            public float mLastZoomlevel;

            @Override
            public void onCameraIdle() {
                //add distance markers pins if zoomlevel is decent enough
                if (mMap.getCameraPosition().zoom > MINIMUM_ZOOM_LEVEL_FOR_DISTANCE_MARKERS) {
                    for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
                        addDistanceMarkers(raceDisplayModel.raceId);
                    }
                } else {
                    //zoom out so remove all distance markers
                    for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
                        // The markers are removed from the map, but the list stays;
                        // addDistanceMarkers rebuilds it when zooming in.
                        if (raceDisplayModel.mDistanceMarkers != null && raceDisplayModel.hasBeenDrawn) {
                            for (Marker marker : raceDisplayModel.mDistanceMarkers) {
                                marker.remove();
                            }
                        }
                    }
                }

                //show correct markers when zooming in/out
                if (mLastZoomlevel != mMap.getCameraPosition().zoom) {
                    mLastZoomlevel = mMap.getCameraPosition().zoom;
                    LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    mDisplayedDistance = MapUtil.getMeasuredDistance(bounds);
                    addPoisToInterface(mCurrentlyDisplayedTrack, false);
                }
            }
        });

        // Set the google maps OnMarkerClickListener to inform listener
        // onMarkerClick the listener provided for this
        mMap.setOnMarkerClickListener(marker -> {
            // Only POIs of the current track consume the click. Returning false lets the map do
            // its default: center on the marker and open its info window.
            for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
                if (raceDisplayModel.raceId == mCurrentlyDisplayedTrack) {
                    for (EventRacesModel.PointOfInterestSummary filteredPoi : raceDisplayModel.filteredPois) {
                        if (filteredPoi != null) {
                            if (filteredPoi.Marker != null && filteredPoi.Marker.equals(marker)) {
                                if (mListener != null) {
                                    mListener.onMarkerClicked(filteredPoi);
                                }
                                // Consume the event when a POI marker of the current track was clicked
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        });

        // Set the google maps OnInfoWindowClick to inform listener when the user clicks
        // an infowindow of the option to click it
        mMap.setOnInfoWindowClickListener(marker -> {
            for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
                // Every race is searched and the loop does not stop, so a marker shared by several
                // races notifies once per match.
                for (EventRacesModel.PointOfInterestSummary filteredPoi : raceDisplayModel.filteredPois) {
                    if (marker.equals(filteredPoi.Marker)) {
                        if (mListener != null) {
                            mListener.onInfoWindowClicked(filteredPoi);
                        }
                    }
                }
            }
        });

        // Set the google maps OnClickListener to show start zone markers
        mMap.setOnMapClickListener(clickedLatLng -> showStartZoneMarker(clickedLatLng));
    }

    //check if the user clicked on a line of the start poi on the map
    private void showStartZoneMarker(LatLng clickedLatLng) {
        // The search starts from 50000, but a start zone only counts when its nearest point is
        // within 65 below. Distance is measured to line vertices, not segments.
        float closestDistance = 50000;
        LatLng startPoiDistanceMarkerLocation = null;
        EventRacesModel.PointOfInterestSummary startPoi = null;

        //check all startzone lines agains user clickedpoint to find nearest line
        for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
            for (EventRacesModel.PointOfInterestSummary filteredPoi : raceDisplayModel.filteredPois) {

                if (filteredPoi.Type == 201 && filteredPoi.mStartZone != null) {

                    //check if clicked location is near to line coordinates
                    for (LatLng latLng : filteredPoi.mStartZone.getPoints()) {
                        float distanceBetween = PolylineUtil.distance(clickedLatLng, latLng);
                        if (distanceBetween < closestDistance) {
                            closestDistance = distanceBetween;
                            startPoi = filteredPoi;

                            //check if we have 2 points in the middle startzone so we can receive a center point between those points, or is there is one point in the middle so we place the marker on that point
                            if (filteredPoi.mStartZone.getPoints().size() % 2 == 0) {
                                LatLng latLng1 = filteredPoi.mStartZone.getPoints().get(filteredPoi.mStartZone.getPoints().size() / 2 - 1);
                                LatLng latLng2 = filteredPoi.mStartZone.getPoints().get(filteredPoi.mStartZone.getPoints().size() / 2);

                                Coordinate firstLastEntryCoordinate = new Coordinate(latLng1.latitude, latLng1.longitude);
                                Coordinate secondLastEntryCoordinate = new Coordinate(latLng2.latitude, latLng2.longitude);

                                //get a coordinate that lies between those 2 center line coordinates
                                Coordinate tempDistanceCoordinate = CoordinateUtil.coordinateAtDistance(Arrays.asList(firstLastEntryCoordinate, secondLastEntryCoordinate), PolylineUtil.distance(latLng1, latLng2) / 2);

                                startPoiDistanceMarkerLocation = new LatLng(tempDistanceCoordinate.Latitude, tempDistanceCoordinate.Longitude);
                            } else {
                                //get center point
                                startPoiDistanceMarkerLocation = filteredPoi.mStartZone.getPoints().get((int) Math.floor(filteredPoi.mStartZone.getPoints().size() / 2));
                            }
                        }
                    }
                }
            }
        }

        //check closest distance to drawn startzone
        if (startPoi != null && startPoiDistanceMarkerLocation != null && closestDistance < 65) {
            if (startPoi.mStartZoneMarker != null) {
                startPoi.mStartZoneMarker.remove();
            }
            startPoi.mStartZoneMarker = mMap.addMarker(new MarkerOptions().position(startPoiDistanceMarkerLocation).title(startPoi.Name)
                    .icon(BitmapDescriptorFactory.fromResource(nl.sybelix.common.R.drawable.poi_marker_27)));

            // The info window opens at once, so the click shows the start zone name without a
            // second tap.
            startPoi.mStartZoneMarker.showInfoWindow();

            mMap.animateCamera(CameraUpdateFactory.newLatLng(startPoiDistanceMarkerLocation));
        }
    }

    public void showMapPin(int POIId) {
        for (RaceDisplayModel raceDisplayModel : mRacesForDisplay.values()) {
            // The first POI with a matching id in any race wins. The camera still moves when that
            // POI has no marker on the map.
            for (EventRacesModel.PointOfInterestSummary filteredPoi : raceDisplayModel.filteredPois) {
                if (filteredPoi.Id == POIId) {
                    if (filteredPoi.Marker != null) {
                        filteredPoi.Marker.showInfoWindow();
                    }

                    mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(filteredPoi.Latitude, filteredPoi.Longitude)));

                    return;
                }
            }
        }
    }

    /**
     * Sets the camera to the current event with designated zoom level and center
     */
    public void moveCameraToEvent() {
        if (mEventLocation != null) {
            MapUtil.tryMoveCamera(mMapView, mEventLocation, 12, false);
        }
    }

    public void setListener(@NonNull MapHelperListener listener) {
        this.mListener = listener;
    }

    public ArrayList<EventRacesModel.PointOfInterestSummary> getAllPoisForCurrentTrack() {
        RaceDisplayModel raceDisplayModel = mRacesForDisplay.get(mCurrentlyDisplayedTrack);
        // An empty list is returned only when the current track has no display model. Otherwise
        // allPoisForTrack is returned as it is, null included.
        return raceDisplayModel != null ? raceDisplayModel.allPoisForTrack : new ArrayList<EventRacesModel.PointOfInterestSummary>();
    }

    //restart handler on resume
    public void onResume(){
       mMemoryCheckHandler.post(checkMemoryRunnable);
    }

    public void onPause(){
        mMap.setMyLocationEnabled(false);
        //stop the memory checks while paused
        mMemoryCheckHandler.removeCallbacksAndMessages(null);
    }

    public void clearDrawnRoute(int raceId) {
        for (RaceDisplayModel currentRaceDisplayModel : mRacesForDisplay.values()) {
            if (currentRaceDisplayModel.raceId == raceId) {
                // Resetting the flag makes the next displaySingleRace for this race draw it again.
                currentRaceDisplayModel.hasBeenDrawn = false;
                if (currentRaceDisplayModel.routeLine != null && currentRaceDisplayModel.routeOutline != null) {
                    currentRaceDisplayModel.routeLine.remove();
                    currentRaceDisplayModel.routeOutline.remove();
                }

                for (Marker currentDistanceMarkers : currentRaceDisplayModel.mDistanceMarkers) {
                    currentDistanceMarkers.remove();
                }

                for (EventRacesModel.PointOfInterestSummary filteredPoi : currentRaceDisplayModel.filteredPois) {
                    if (filteredPoi != null && filteredPoi.Marker != null) {
                        filteredPoi.Marker.remove();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // location permission request
            case PermissionsManager.PERMISSIONS_REQUEST_CODE:
                // An empty grantResults array, as when the dialog is dismissed, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Calling tryEnableLocation again re-checks the permission before enabling
                    // location.
                    tryEnableLocation(mEnableLocation);
                } else {
                    Log.d(TAG, "Permission for accessing the location denied");
                }
                break;
            default:
                break;
        }
    }
}
