/*
 * Shows live race positions on a MapView in two modes: a detail mode for one participant and an
 * overview mode for many. In detail mode, position events from EventBus are filtered by the chip
 * code in the arguments and passed to updateMarker. In overview mode, the host calls updateMarkers
 * with a list of items. The map arrives asynchronously in configureMap, and both update methods do
 * nothing while mMap is still null. mCurrentFragment remembers which update method ran last, and
 * the marker and info-window click handlers branch on it.
 */
package com.dornevik.eventapp.livetracking.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.dornevik.eventapp.EventApp;
import com.dornevik.eventapp.MapCourseHelper;
import com.dornevik.eventapp.api.models.RaceDisplayModel;
import com.dornevik.eventapp.api.models.Registration;
import com.dornevik.eventapp.livetracking.events.ParticipantToDisplayEvent;
import com.dornevik.eventapp.livetracking.models.EventRacesModel;
import com.dornevik.eventapp.livetracking.models.GetPositionResponse;
import com.dornevik.eventapp.livetracking.models.LiveRacePosition;
import com.dornevik.eventapp.livetracking.models.OverviewItemViewModel;
import com.dornevik.eventapp.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.jalnedex.core.activity.PermissionsManager;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.CoordinateUtil;
import nl.jalnedex.projectx.events.R;
import nl.sybelix.common.converters.DpConverter;
import nl.sybelix.common.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

@SuppressWarnings({"Convert2streamapi"})
public class LiveTrackingMapFragment extends Fragment {

    // Argument key for the participant chip code; newInstance writes it, onCreateView reads it
    // into chipCode, and handlePositionUpdate filters positions by it.
    public static final String KEY_CHIPCODE = "CHIPCODE";
    // Read only by shouldCenterMarker; newInstance does not set it, so Bundle.getBoolean returns
    // false unless a caller adds it to the arguments.
    public static final String KEY_CENTER_MARKER = "CENTER_MARKER";
    private static final String TAG = "LiveMapFragment";
    // Values for mCurrentFragment; its initial 0 matches neither, so the click handlers do nothing
    // until updateMarker or updateMarkers has run.
    private static final int FRAGMENT_OVERVIEW = 1;
    private static final int FRAGMENT_DETAIL = 2;

    private GoogleMap mMap = null;
    private MapView mMapView = null;
    // Overview state keyed by registration ExternalId, holding one marker and one polyline per
    // participant; entries are pruned at the end of updateMarkers once the tracking manager stops
    // tracking that id.
    private HashMap<String, Pair<Marker, Polyline>> mMapItemsHashMap = new HashMap<>();
    // Timeline markers per race id, so each race's markers are added once and can be removed when
    // the race is hidden.
    private HashMap<Integer, List<Marker>> mTimelineMarkers = new HashMap<>();
    private MapCourseHelper mMapCourseHelper;
    private int mCurrentFragment = 0;

    private MapStatusListener mMapStatusListener;

    private Context mContext;
    private String chipCode;

    // mMarker and mPolyline belong to detail mode only; overview markers live in mMapItemsHashMap
    // instead.
    private Marker mMarker;
    private Polyline mPolyline;

    private IconGenerator mGenerator;
    private MarkerOptions mBaseMarkerOptions;
    private Bitmap mDotMarkerBitmap;
    // Built on the first detail update and then reused, so the colour and name baked into the icon
    // come from that first participant.
    private BitmapDescriptor mMarkerIcon;

    public LiveTrackingMapFragment() {
    }

    // Only the registration's chip code goes into the arguments; the Registration itself is not
    // kept, and a null registration throws here.
    public static LiveTrackingMapFragment newInstance(Registration registration) {

        LiveTrackingMapFragment fragment = new LiveTrackingMapFragment();
        Bundle b = new Bundle();
        b.putString(KEY_CHIPCODE, registration.Chipcode);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means GetPositionResponse events
        // reach handlePositionUpdate only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;

        // The IconGenerator needs a Context, so it is built here; both update methods share it and
        // change its colour before each icon.
        mGenerator = new IconGenerator(mContext);
        mGenerator.setTextAppearance(R.style.WhiteText);


        // Maps initialisation is attempted before any map use; a failure is only logged and the
        // view is still created.
        try {
            MapsInitializer.initialize(context);
        } catch (Exception e) {
            android.util.Log.d(TAG, "MapsInitializer failed", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without arguments chipCode stays null, and handlePositionUpdate then ignores every
            // event.
            chipCode = arguments.getString(KEY_CHIPCODE);
        }

        View root = inflater.inflate(R.layout.live_tracking_detail_map_fragment, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureMap(view, savedInstanceState);

        final ImageView customLocationButton = (ImageView) view.findViewById(R.id.live_tracking_detail_map_fragment_custom_location_button);
        // With GPS permission the button shows the location icon straight away; otherwise it keeps
        // the layout's icon until a click requests location.
        if (PermissionsManager.hasGPSPermissions(mContext)) {
            customLocationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_my_location_white_24dp));
        }
        customLocationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks before onMapReady do nothing, because the course helper only exists after
                // the map is ready.
                if (mMapCourseHelper != null) {
                    if (mMapCourseHelper.isLocationEnabled()) {
                        mMapCourseHelper.moveMapToCurrentLocation();
                    } else {
                        // When location is off, the icon is switched first and the helper is then
                        // asked to enable location, passing true.
                        customLocationButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_my_location_white_24dp));
                        mMapCourseHelper.tryEnableLocation(true);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        // MapView needs its host's lifecycle forwarded, so resume goes to the map view and to the
        // course helper before the superclass call.
        if (mMapView != null) {
            mMapView.onResume();
        }
        if (mMapCourseHelper != null) {
            mMapCourseHelper.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            try {
                // Pause and destroy on the MapView are wrapped so that an exception from the map
                // only gets logged and does not stop the fragment's own lifecycle call.
                mMapView.onPause();
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        if (mMapCourseHelper != null) {
            mMapCourseHelper.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
        // After the map and superclass handle low memory, the whole app is restarted through
        // EventApp.
        EventApp.getApp().restart();
    }

    @Override
    public void onDestroy() {
        if (mMapView != null) {
            try {
                mMapView.onDestroy();
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The MapView writes into its own bundle, which is a copy of outState, and that bundle is
        // stored under "mapViewSaveState"; configureMap reads it back under the same key.
        Bundle mapViewSaveState = new Bundle(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(mapViewSaveState);
        }
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    // Binds the MapView, passes it any saved map state, and requests the map. All map-dependent
    // setup happens later, in the ready callback.
    private void configureMap(View v, Bundle savedInstanceState) {
        mMapView = ((MapView) v.findViewById(R.id.track_racer_detail_map_view));

        Bundle mapViewSavedInstanceState = null;
        if (savedInstanceState != null) {
            mapViewSavedInstanceState = savedInstanceState.getBundle("mapViewSaveState");
        }
        try {
            // MapView.onCreate must run before getMapAsync; an exception is logged and setup
            // continues.
            mMapView.onCreate(mapViewSavedInstanceState);
        } catch (Exception ex) {
            Timber.e(ex);
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                if (mMap != null) {
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);

                    // The helper is created here because it needs the ready map. A new map has
                    // none of the old timeline markers, so the cache is emptied and updateMarkers
                    // adds them again.
                    mMapCourseHelper = new MapCourseHelper(mMapView, mMap, getActivity());
                    mTimelineMarkers.clear();
                    mMapCourseHelper.tryEnableLocation(true);
                    mMapCourseHelper.getRaceCourse(101, true);
                    mMapCourseHelper.moveCameraToEvent();

                    // The host listener hears about a ready map only from this callback, so it has
                    // to be set before the map finishes loading.
                    if (mMapStatusListener != null && mMap != null) {
                        mMapStatusListener.onMapInitialized();
                    }

                    // Returning false lets the map run its default marker-click behaviour as well;
                    // in overview mode the camera is also animated to the marker and its info
                    // window opened.
                    mMap.setOnMarkerClickListener(marker -> {

                        if (mCurrentFragment == FRAGMENT_OVERVIEW) {

                            //On marker click center the map on the selected marker
                            mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)));

                            marker.showInfoWindow();

                        } else if (mCurrentFragment == FRAGMENT_DETAIL) {
                            //Do nothing!
                        }
                        return false;
                    });

                    mMap.setOnInfoWindowClickListener(marker -> {

                        if (mCurrentFragment == FRAGMENT_OVERVIEW) {

                            String participantExternalId = null;
                            // Finds the ExternalId owning the tapped marker by scanning every
                            // entry; there is no break, so the last matching entry wins.
                            for (Map.Entry<String, Pair<Marker, Polyline>> entry : mMapItemsHashMap.entrySet()) {
                                if (marker.equals(entry.getValue().first)) {
                                    participantExternalId = entry.getKey();
                                }
                            }

                            if (participantExternalId != null) {

                                // The event is posted only if that ExternalId is still among the
                                // participants being tracked; the id is passed as both of the
                                // first two arguments.
                                for (Registration mParticipant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                                    if (mParticipant.ExternalId.equals(participantExternalId)) {

                                        EventBus.getDefault().post(new ParticipantToDisplayEvent(participantExternalId, mParticipant.ExternalId, null));

                                        break;
                                    }
                                }
                            }
                        }
                    });

                    // Draws the marker_dot drawable into a 24dp square ARGB bitmap.
                    int highestSizeOfBitmap = DpConverter.dpToPx(24);

                    mDotMarkerBitmap = Bitmap.createBitmap(
                            highestSizeOfBitmap,
                            highestSizeOfBitmap,
                            Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(mDotMarkerBitmap);
                    Drawable shape = getResources().getDrawable(R.drawable.marker_dot);
                    shape.setBounds(0, 0, mDotMarkerBitmap.getWidth(), mDotMarkerBitmap.getHeight());
                    shape.draw(canvas);

                    // Bottom-centre anchor puts the icon's lower tip on the position. The same
                    // options object is reused by every addMarker call and changed by
                    // title/position/icon each time, so fields from an earlier call carry over
                    // unless set again.
                    mBaseMarkerOptions = new MarkerOptions().anchor(0.5f, 1f);
                }
            }
        });

        if (mMap == null) {
            android.util.Log.e(TAG, "mMap is null in configureMap");
        }
    }

    // Stores the single listener; a later call replaces the earlier one.
    public void setMapStatusListener(MapStatusListener mapStatusListener) {
        mMapStatusListener = mapStatusListener;
    }

    @Subscribe
    public void handlePositionUpdate(GetPositionResponse getPositionResponse) {

        // No thread mode is given on the subscription, so this runs on whichever thread posted the
        // response. Every position whose chip code matches is applied in list order, so with
        // several matches the last one is left on the map.
        if (!StringUtil.isNullOrEmpty(chipCode)) {

            for (LiveRacePosition liveRacePosition : getPositionResponse.LiveRacePositions) {
                if (liveRacePosition.chipCode.equals(chipCode)) {
                    updateMarker(liveRacePosition);
                }
            }
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void updateMarker(LiveRacePosition positionModel) {

        // Switches the fragment to detail mode before any of the early returns below, so the click
        // handlers change mode even when nothing is drawn.
        if (mMap != null && positionModel != null && positionModel.position != null) {

            mCurrentFragment = FRAGMENT_DETAIL;

            Registration participantSummary = null;
            List<Coordinate> estimatedCurrentPath = null;

            // Picks the first tracked registration with this chip code; there is none, or its name
            // is still the "loading" text, then nothing is drawn.
            for (Registration participant : EventApp.getApp().getLiveTrackingManager().mCurrentlyTrackingParticipants) {
                if (participant.Chipcode != null && participant.Chipcode.equals(positionModel.chipCode)) {
                    participantSummary = participant;
                    break;
                }
            }

            if (participantSummary == null || participantSummary.DisplayName.equals(getResources().getString(nl.jalnedex.core.R.string.loading))) {
                return;
            }

            String DisplayName = participantSummary.DisplayName;
            LatLng newPosition = new LatLng(positionModel.position.latitude, positionModel.position.longitude);

            // Latitude and longitude both exactly 0 are treated as "no fix" and skipped.
            if (newPosition.longitude == 0 && newPosition.latitude == 0) {
                return;
            }

            // The estimated path is the stretch of route within accuracy of the reported distance;
            // for example, 5200 m with 150 m accuracy gives the route from 5050 m to 5350 m.
            List<Coordinate> routeByRegistration = mMapCourseHelper.getTrackCourse(participantSummary.RaceId, false);
            if (routeByRegistration != null) {
                estimatedCurrentPath = CoordinateUtil.pathBetweenDistances(routeByRegistration, positionModel.position.distanceFromStartInM - positionModel.position.accuracyInM, positionModel.position.distanceFromStartInM + positionModel.position.accuracyInM);
            }

            // When the participant's race is hidden, the old marker is dropped and that race is
            // displayed; the marker is then re-added below.
            if (!mMapCourseHelper.isRaceVisible(participantSummary.RaceId)) {

                if (mMarker != null) {
                    mMarker.remove();
                    mMarker = null;
                }
                mMapCourseHelper.displaySingleRace(participantSummary.RaceId, false);
            }

            // A NaN latitude stops the update after the race display has been handled, so no
            // marker is placed.
            if (Double.isNaN(newPosition.latitude)) {
                return;
            }

            if (mMarkerIcon == null) {
                mMarkerIcon = createBitmapDescriptor(participantSummary.getStyleColor(), DisplayName);
            }

            // A new marker takes its fields from the shared base options; the setters below then
            // keep an existing marker current as well.
            if (mMarker == null) {
                mMarker = mMap.addMarker(mBaseMarkerOptions.title(DisplayName).position(newPosition).icon(mMarkerIcon));
            }

            mMarker.setTitle(DisplayName);
            mMarker.setPosition(newPosition);
            mMarker.setIcon(mMarkerIcon);

            // The polyline is created only once a path estimate exists; after that its points are
            // replaced on every update.
            if (mPolyline == null) {
                if (estimatedCurrentPath != null) {
                    mPolyline = mMap.addPolyline(new PolylineOptions()
                            .addAll(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath))
                            .color(participantSummary.getStyleColor())
                            .width(DpConverter.dpToPx(5))
                            .zIndex(25));
                }
            } else {
                mPolyline.setPoints(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath));
            }

            // The camera follows the participant at the current zoom, cut to an int, so a zoom of
            // 14.7 becomes 14.
            MapUtil.tryMoveCamera(mMapView, newPosition, (int) mMap.getCameraPosition().zoom, true);
        }
    }

    // Sets the shared generator's colour and renders the text into a bubble bitmap; the colour
    // stays set for any later makeIcon call.
    private BitmapDescriptor createBitmapDescriptor(int color, String DisplayName) {
        mGenerator.setColor(color);
        Bitmap bitmap = mGenerator.makeIcon(DisplayName);
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        return markerIcon;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void updateMarkers(List<OverviewItemViewModel> eventRegistrations) {

        if (mMap != null) {

            mCurrentFragment = FRAGMENT_OVERVIEW;

            // With no course helper yet, map setup is run again without saved state.
            if (mMapCourseHelper == null) {
                configureMap(getView(), null);
            }

            for (OverviewItemViewModel overviewItemViewModel : eventRegistrations) {

                LiveRacePosition positionModel = overviewItemViewModel.livePosition;

                if (positionModel != null && positionModel.position != null) {

                    // Items at exactly 0,0 or still showing the "loading" name are skipped, as in
                    // updateMarker.
                    if (positionModel.position.longitude == 0 && positionModel.position.latitude == 0) {
                        continue;
                    }

                    if (overviewItemViewModel.getRegistration().DisplayName.equals(getResources().getString(nl.jalnedex.core.R.string.loading))) {
                        continue;
                    }

                    LatLng newPosition = new LatLng(positionModel.position.latitude, positionModel.position.longitude);

                    Pair<Marker, Polyline> markerPolylineEntry = mMapItemsHashMap.get(overviewItemViewModel.getRegistration().ExternalId);

                    List<Coordinate> routeByRegistration = mMapCourseHelper.getTrackCourse(overviewItemViewModel.getRegistration().RaceId, false);

                    if (markerPolylineEntry == null) {

                        // A new participant gets a marker showing its Initials, and a polyline
                        // built from a zero-width window at 0 m. A polyline is always created,
                        // even with no points, so later updates have one to set points on.
                        if (shouldAddToMap(positionModel)) {

                            List<Coordinate> estimatedCurrentPath = null;
                            if (routeByRegistration != null) {
                                estimatedCurrentPath = CoordinateUtil.pathBetweenDistances(routeByRegistration, 0, 0);
                            }

                            Marker newMarker = mMap.addMarker(mBaseMarkerOptions.title(overviewItemViewModel.getRegistration().DisplayName).position(newPosition));
                            mGenerator.setColor(overviewItemViewModel.getRegistration().getStyleColor());
                            // The icon is set after addMarker because the base options may still
                            // carry an icon from an earlier call.
                            newMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mGenerator.makeIcon(overviewItemViewModel.getRegistration().Initials)));
                            newMarker.setAnchor(0.5f, 1f);

                            Polyline polyline;

                            if (estimatedCurrentPath != null && estimatedCurrentPath.size() > 0) {
                                polyline = mMap.addPolyline(new PolylineOptions()
                                        .addAll(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath))
                                        .color(overviewItemViewModel.getRegistration().getStyleColor())
                                        .width(DpConverter.dpToPx(5))
                                        .zIndex(25));
                            } else {
                                polyline = mMap.addPolyline(new PolylineOptions()
                                        .color(overviewItemViewModel.getRegistration().getStyleColor())
                                        .width(DpConverter.dpToPx(5))
                                        .zIndex(25));
                            }

                            Pair<Marker, Polyline> polygonEntry = new Pair<>(newMarker, polyline);
                            mMapItemsHashMap.put(overviewItemViewModel.getRegistration().ExternalId, polygonEntry);
                        }

                    } else {

                        if (shouldAddToMap(positionModel)) {

                            // On later updates the marker moves only for non-NaN coordinates. The
                            // path window widens to distance ± accuracy, and the polyline is
                            // replaced only when the path is non-empty and is not a single NaN
                            // point.
                            if (!Double.isNaN(newPosition.latitude) && !Double.isNaN(newPosition.longitude)) {
                                markerPolylineEntry.first.setPosition(newPosition);
                            }

                            List<Coordinate> estimatedCurrentPath = null;
                            if (routeByRegistration != null) {
                                estimatedCurrentPath = CoordinateUtil.pathBetweenDistances(routeByRegistration, positionModel.position.distanceFromStartInM - positionModel.position.accuracyInM, positionModel.position.distanceFromStartInM + positionModel.position.accuracyInM);
                            }

                            if (estimatedCurrentPath != null && !estimatedCurrentPath.isEmpty() && (estimatedCurrentPath.size() != 1 || !Double.isNaN(estimatedCurrentPath.get(0).Latitude))) {
                                markerPolylineEntry.second.setPoints(CoordinateUtil.convertCoordinateToLatLng(estimatedCurrentPath));
                            }
                        }
                    }
                }
            }

            // A race stays drawn only if at least one item in this batch belongs to it; any other
            // race has its route cleared and its timeline markers removed.
            for (RaceDisplayModel raceDisplayModel : mMapCourseHelper.mRacesForDisplay.values()) {

                boolean trackAmongRacers = false;

                for (OverviewItemViewModel registration : eventRegistrations) {
                    if (registration.getRegistration() != null && registration.getRegistration().RaceId == raceDisplayModel.raceId) {
                        trackAmongRacers = true;
                        break;
                    }
                }

                if (trackAmongRacers) {
                    mMapCourseHelper.displaySingleRace(raceDisplayModel.raceId, false);

                    // A race's markers are added once and kept in mTimelineMarkers until its route
                    // is cleared.
                    if (!mTimelineMarkers.containsKey(raceDisplayModel.raceId)) {
                        List<Marker> raceTimelineMarkers = new ArrayList<>();
                        // Each timeline point of the race becomes a marker with the
                        // point-of-interest icon, titled with the point's name.
                        for (EventRacesModel.PointOfInterestSummary timeline : raceDisplayModel.timelines) {
                            LatLng pos = new LatLng(timeline.Latitude, timeline.Longitude);
                            raceTimelineMarkers.add(mMap.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(timeline.Name)
                                    .icon(BitmapDescriptorFactory.fromResource(nl.sybelix.common.R.drawable.poi_marker_101))));
                        }
                        mTimelineMarkers.put(raceDisplayModel.raceId, raceTimelineMarkers);
                    }
                } else {
                    mMapCourseHelper.clearDrawnRoute(raceDisplayModel.raceId);
                    List<Marker> raceTimelineMarkers = mTimelineMarkers.remove(raceDisplayModel.raceId);
                    if (raceTimelineMarkers != null) {
                        for (Marker timelineMarker : raceTimelineMarkers) {
                            timelineMarker.remove();
                        }
                    }
                }
            }

            // The iterator's own remove is used so entries can be dropped during the scan without
            // a ConcurrentModificationException; the marker and polyline are taken off the map
            // first.
            Iterator hmIterator = mMapItemsHashMap.entrySet().iterator();
            while (hmIterator.hasNext()) {
                Map.Entry<String, Pair<Marker, Polyline>> entry = (Map.Entry<String, Pair<Marker, Polyline>>) hmIterator.next();
                String externalId = entry.getKey();

                if (!EventApp.getApp().getLiveTrackingManager().isBeingTracked(externalId)) {
                    entry.getValue().first.remove();
                    entry.getValue().second.remove();
                    hmIterator.remove();
                }
            }
        }
    }

    private boolean shouldAddToMap(LiveRacePosition positionModel) {
        return positionModel != null && positionModel.position != null;
    }

    public GoogleMap getMap() {
        return mMap;
    }

    // Returns the live map itself, so changes made by callers alter the fragment's overview state.
    public HashMap<String, Pair<Marker, Polyline>> getMarkers() {
        return mMapItemsHashMap;
    }

    // Runs on every visibility change, hidden as well as shown. Once the map and helper exist, it
    // centres on the detail marker at zoom 15 when the arguments ask for that.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);


        if (mMapCourseHelper != null && mMap != null) {

            if (shouldCenterMarker()) {
                MapUtil.tryMoveCamera(mMapView, mMarker.getPosition(), 15, false);
            }
        }
    }

    private boolean shouldCenterMarker() {
        // All three conditions are needed: arguments present, the flag set, and a detail marker
        // already placed.
        return getArguments() != null && getArguments().getBoolean(KEY_CENTER_MARKER) && mMarker != null;
    }

    // Passes a fixed zoom of 16 and true to MapUtil.tryMoveCamera.
    public void moveCameraTo(LatLng toCenter) {
        MapUtil.tryMoveCamera(mMapView, toCenter, 16, true);
    }

    // Implemented by the host to learn when the map is ready; it is called once per onMapReady.
    public interface MapStatusListener {

        void onMapInitialized();
    }
}
