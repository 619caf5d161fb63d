/*
 * Wraps a Google MapView in a FrameLayout and draws a live activity on it: the recorded route,
 * interval pins, a planned route with a ghost runner, and the current hexagon tile. The host must
 * forward lifecycle calls to the MapView through create, resume, pause, lowMemory, destroy and
 * saveInstanceState. It must also call init, which registers for location updates and loads the
 * map asynchronously. Each location update adds a route segment from the previous stored data
 * point to the latest one; at certain point counts the whole map is cleared and rebuilt from
 * copies of the stored data points and interval buckets. The RunData flag
 * shouldRefreshInschrijving controls when the planned route and hexagon are drawn: each full
 * rebuild sets it, and tryShowGeplandeRoute clears it after drawing.
 */
package nl.jalnedex.core.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import nl.jalnedex.core.BaseAppSettings;
import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.R;
import nl.jalnedex.core.activity.DataPoint;
import nl.jalnedex.core.activity.DataPointSafe;
import nl.jalnedex.core.activity.GhostRunCalculator;
import nl.jalnedex.core.activity.IntervalBucket;
import nl.jalnedex.core.activity.RunData;
import nl.jalnedex.core.activity.RunDataFormatter;
import nl.jalnedex.core.api.models.HexagonTile;
import nl.jalnedex.core.gis.Coordinate;
import nl.jalnedex.core.gis.PolylineUtil;
import nl.jalnedex.core.interfaces.LocationUpdateListener;
import nl.jalnedex.core.maps.MarkerUtil;
import nl.jalnedex.core.session.SpeedColorizator;
import nl.sybelix.common.converters.DpConverter;

public class ActivityMapView extends FrameLayout implements LocationUpdateListener {

    /**
     * Divisor for the speed colour band, which spans the average plus or minus the average divided
     * by this factor. For example, an average of 4.0 gives a band from 2.0 to 6.0.
     */
    protected static final double SPEED_BAND_FACTOR = 2.0;
    protected Location fromLocation = null;
    /**
     * Start of the next live segment. Each full rebuild clears it and then sets it to the last
     * stored point; it stays null if fewer than two points exist.
     */
    protected DataPoint fromDataPoint = null;
    /**
     * Average speed captured at the last full rebuild. Any value of 0 or below, including the
     * initial -1, makes getSpeedOverlay read the live average instead.
     */
    private double speedOverlayAvg = -1;
    private MapView     mMapView;
    private Context     mContext;
    private GoogleMap   mMap;
    private GhostRunCalculator ghostRunner;
    private BaseApplication mApp;
    /**
     * Interval pins currently on the map. The list is replaced with a fresh one on every full
     * rebuild.
     */
    private List<Marker> mMarkerList;

    /**
     * Single growing polyline used when the route is not speed-coloured. It is null before the
     * first live segment and after every rebuild.
     */
    private Polyline _routePolyline;

    public ActivityMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mMarkerList = new ArrayList<Marker>();

        if (mMapView == null) {
            mMapView = new MapView(mContext);
        }
        mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The MapView fills this layout, but it only renders once the host forwards create and
        // resume to it.
        addView(mMapView);
    }

    public void saveInstanceState(Bundle savedInstanceState) {
        if (mMapView != null) {
            mMapView.onSaveInstanceState(savedInstanceState);
        }

    }

    public void create(Bundle savedInstanceState) {
        if (mMapView != null) {
            mMapView.onCreate(savedInstanceState);
        }

    }

    public void destroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // Pairs with the registration in init
        if (mApp != null && mApp.getLocationManager() != null) {
            mApp.getLocationManager().unregisterListener(this);
        }
    }

    public void lowMemory() {
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    public void pause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    public void resume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
        // Every resume clears the map and rebuilds the route, pins and planned route from stored
        // data, so anything drawn before the pause is replaced.
        clearAndRemoveAllSessionData();

        if (mMap != null) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException ex) {
                Log.e("LocationException", "No permissions to enable location in ActivityMapView!!!", ex);
            }
        }

        if (ghostRunner != null) {
            ghostRunner.prepareGhostRun();
        }

        // mApp is dereferenced without a check, so init must have run before resume.
        if (mApp.getRunData().shouldRefreshInschrijving) {
            tryShowGeplandeRoute();
        }
    }

    public void init(final BaseApplication app, final LatLng latLng) {
        mApp = app;
        if (app.getLocationManager() != null) {
            app.getLocationManager().registerListener(this);
        }

        // The map arrives asynchronously. Until onMapReady runs, mMap and ghostRunner stay null,
        // and the drawing methods that check for this do nothing.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    mMap = googleMap;

                    try {
                        mMap.setMyLocationEnabled(true);
                    } catch (SecurityException ex) {
                        Log.e("LocationException", "No permissions to enable location in ActivityMapView!!!", ex);
                    }

                    CameraUpdate updateToNL;

                    // A supplied position is shown at zoom 6; otherwise the camera goes to a fixed
                    // fallback coordinate at zoom 9.
                    if (latLng != null) {
                        updateToNL = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng).zoom(6).build());
                    } else {
                        updateToNL = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(51.877256, 5.1677)).zoom(9).build());
                    }

                    mMap.animateCamera(updateToNL, 750, null);

                    // The first position fix jumps the camera to zoom 16 and then removes this
                    // listener, so later fixes don't move the camera through this path.
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        // Once we get the first position fix, set zoom level and deregister the callback.
                        @Override
                        public void onMyLocationChange(Location location) {
                            final CameraUpdate animateToLocation = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(16).build());
                            mMap.moveCamera(animateToLocation);
                            mMap.setOnMyLocationChangeListener(null);
                        }
                    });

                    // The ghost runner is created only here because it is given the ready map. It
                    // is created after mMap is set, so the code that uses it after a null check on
                    // mMap finds it present.
                    ghostRunner = new GhostRunCalculator(app, mMap, R.drawable.marker_ghost);
                }
            }
        });
    }

    public void updateDisplay() {
        if (ghostRunner != null) {
            ghostRunner.updatePosition();
        }
    }

    @Override
    public void onSignalReceived(Location loc) { }

    public void prepareTraining() {
        if (mApp.getRunData().shouldRefreshInschrijving) {
            if (ghostRunner != null) {
                ghostRunner.prepareGhostRun();
            }
            tryShowGeplandeRoute();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mMap != null) {
            DataPoint toDataPoint;

            // The segment is built from stored data points, not from the passed Location; the
            // Location only steers the camera.
            toDataPoint = DataPointSafe.getLatestDataPoint();

            // No segment is drawn when there is no previous point, for example at the start or
            // after a rebuild with fewer than two points.
            if (fromDataPoint != null && toDataPoint != null) {
                addRouteLineSegment(fromDataPoint, toDataPoint);
            }

            // The camera follows the user at zoom 13 only while scroll gestures are disabled on
            // the map.
            if (!mMap.getUiSettings().isScrollGesturesEnabled()) {
                CameraUpdate animateToLocation;
                animateToLocation = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(13).build());
                mMap.moveCamera(animateToLocation);
            }

            fromLocation = location;
            // toDataPoint may be null, and then the next update draws no segment either.
            fromDataPoint = toDataPoint;

            // A rebuild runs after the segment is added; it redraws everything from stored data,
            // so segments already drawn are replaced.
            if (shouldRefreshRoute()) {
                refreshMapAndShowRoute();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    private void addRouteLineSegment(DataPoint p, DataPoint p2) {
        boolean useSpeedColor;
        BaseAppSettings settings = mApp.getSettings();
        // Route display mode 1 means per-segment speed colouring, where each segment is its own
        // polyline. Other modes extend one red polyline.
        useSpeedColor = (settings.getRouteDisplay() == 1);
        if (useSpeedColor) {
            mMap.addPolyline(getSpeedOverlay(p, p2));
        } else {
            if (this._routePolyline == null) {
                this._routePolyline = mMap.addPolyline(getSpeedOverlay(p, p2));
            } else {
                // Only the end point is appended, because consecutive calls share an endpoint: p
                // is taken to be the polyline's last vertex. The list is written back with
                // setPoints.
                List<LatLng> currentLatLngList = _routePolyline.getPoints();
                LatLng toLatLng = new LatLng(p2.latitude, p2.longitude);
                currentLatLngList.add(toLatLng);
                _routePolyline.setPoints(currentLatLngList);
            }
        }
    }

    private PolylineOptions getSpeedOverlay(DataPoint from, DataPoint to) {
        final PolylineOptions line;

        boolean useSpeedColor;
        BaseAppSettings settings = mApp.getSettings();
        useSpeedColor = (settings.getRouteDisplay() == 1);

        if (!useSpeedColor) {
            line = createLineOptions(from, to, Color.RED);
        } else {
            RunData runData = mApp.getRunData();
            double avgSpeed;

            // After a rebuild the captured average is used, so colours don't shift as the live
            // average changes. Before any rebuild the live average is read.
            if (speedOverlayAvg <= 0) {
                avgSpeed = runData.getAverageSpeed();
            } else {
                avgSpeed = this.speedOverlayAvg;
            }

            // Calculate avg speed bandwith
            final double speedBandwithMax = avgSpeed + ((avgSpeed / SPEED_BAND_FACTOR));
            final double speedBandwithMin = avgSpeed - ((avgSpeed / SPEED_BAND_FACTOR));

            int colorFrom = SpeedColorizator.colorFromSpeed(from.speed, speedBandwithMax, speedBandwithMin, avgSpeed);
            int colorTo = SpeedColorizator.colorFromSpeed(to.speed, speedBandwithMax, speedBandwithMin, avgSpeed);
            // The whole segment takes the colour of its end point's speed.
            line = createLineOptions(from, to, colorTo);
        }

        return line;
    }

    private PolylineOptions createLineOptions(DataPoint from, DataPoint to, int color) {
        final PolylineOptions line;
        line = new PolylineOptions()
                .add(new LatLng(from.latitude, from.longitude),
                        new LatLng(to.latitude, to.longitude))
                .width(7)
                .color(color);
        return line;
    }

    /**
     * Builds one polyline through all the points, used for the red route during a rebuild.
     */
    private PolylineOptions createLineOptions(List<LatLng> points, int color) {
        final PolylineOptions line;
        line = new PolylineOptions()
                .addAll(points)
                .width(7)
                .color(color);
        return line;
    }

    private void refreshMapAndShowRoute() {
        if (mMap != null) {
            Log.i("TijdMetenRouteFragmentBase", "Refresh route completely.");
            // Clearing the previous point here, together with resetting the polyline reference,
            // keeps stale segments from being joined to the rebuilt route.
            fromLocation = null;
            fromDataPoint = null;

            // mMap.clear removes every polyline, marker and polygon on the map, so the pins,
            // route, planned route and hexagon are all redrawn below.
            clearAllOverlays();
            _routePolyline = null;
            // Setting the flag forces tryShowGeplandeRoute, called below, to redraw the planned
            // route and hexagon that clear removed.
            mApp.getRunData().shouldRefreshInschrijving = true;

            for (Marker mMarker : mMarkerList) {
                mMarker.remove();
            }

            mMarkerList = new ArrayList<>();
            List<IntervalBucket> intervalBuckets = DataPointSafe.getCopyOfIntervals();

            // Pins are placed only for buckets flagged as isTussentijd or voltooid.
            for (IntervalBucket bucket : intervalBuckets) {
                if (bucket.isTussentijd || bucket.voltooid) {
                    createMapPin(bucket);
                }
            }

            addRouteOverlay();
            tryShowGeplandeRoute();

        }
    }

    private void addRouteOverlay() {
        // Captures the average that colours live segments until the next rebuild.
        speedOverlayAvg = mApp.getRunData().getAverageSpeed();

        BaseAppSettings settings = mApp.getSettings();
        boolean useSpeedColor = (settings.getRouteDisplay() == 1);

        List<DataPoint> copy = DataPointSafe.getCopyOfDataPoints();
        List<LatLng> latLngList = new ArrayList<>();

        // With fewer than two stored points nothing is drawn, and fromDataPoint stays null.
        if (copy.size() > 1) {
            DataPoint fromPoint;
            if (useSpeedColor) {
                // In speed mode the first point is removed, so the loop pairs each point with its
                // predecessor. In line mode it stays and becomes the first vertex of the single
                // polyline.
                fromPoint = copy.remove(0);
            } else {
                fromPoint = copy.get(0);
            }

            for (DataPoint p:copy) {
                if (useSpeedColor) {
                    addRouteLineSegment(fromPoint, p);
                } else {
                    LatLng toLatLng = new LatLng(p.latitude, p.longitude);
                    latLngList.add(toLatLng);
                }

                fromPoint = p;
            }

            // The last stored point becomes the start of the next live segment.
            fromLocation = fromPoint.toLocation();
            fromDataPoint = fromPoint;

            // In line mode this rebuilt polyline is not kept in _routePolyline. Live updates
            // therefore start a new polyline, which begins at the last stored point.
            if (!useSpeedColor) {
                mMap.addPolyline(createLineOptions(latLngList, Color.RED));
            }
        }
    }

    public String getIntervalValueForDisplay(IntervalBucket bucket) {
        String value;
        if (mApp.getRunData().getIntervalCalculator().getIntervalType() == 0) {
            // Time based interval: show elapsed minutes
            value = ((bucket.startTime + bucket.timeInBucket) / 60) + "";
        } else {
            DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();

            DecimalFormat df;
            if (mApp.getRunData().getIntervalCalculator().getIntervalValue() == 500f) {
                // 500m intervals need one decimal, e.g. "1.5"
                df = new DecimalFormat("#.#", formatSymbols);
            } else {
                df = new DecimalFormat("#", formatSymbols);
            }

            // Distance is rounded down to whole intervals; for example, 2340 with an interval of
            // 1000 gives 2 intervals and a display value of 2000, which RunDataFormatter then
            // formats.
            int interval = (int) Math.floor(((bucket.startDistance + bucket.distanceInBucket)
                    / mApp.getRunData().getIntervalCalculator().getIntervalValue()));
            float displayVal = interval * mApp.getRunData().getIntervalCalculator().getIntervalValue();
            value = RunDataFormatter.getFormattedDistanceInKmOrMile(displayVal, false, df);
        }

        return value;
    }

    /**
     * Interval type 0 is time-based and shows minutes. Other types are distance-based and show km
     * or miles according to the speed-unit setting.
     */
    public String getIntervalUnitForDisplay() {
        return (mApp.getRunData().getIntervalCalculator().getIntervalType() == 0)
                ? mApp.getString(R.string.minutes_short)
                : (mApp.getSettings().speedUnitIsMetric())
                    ? mApp.getString(R.string.kilometers_short)
                    : mApp.getString(R.string.miles_short);
    }

    private void clearAllOverlays() {
        if (mMap != null) {
            mMap.clear();
        }
    }

    private boolean shouldRefreshRoute() {
        BaseAppSettings settings = mApp.getSettings();
        if (settings.getRouteDisplay() == 1) {
            int listSize = DataPointSafe.getListSize();
            // Rebuilds happen only in speed mode: at counts below 50 divisible by 5, below 100 by
            // 10, below 250 by 15, and below 500 by 30, never at 500 or more. For example, 45 and
            // 60 trigger a rebuild and 55 does not; a count of 0 also matches.
            return (listSize < 50 && listSize % 5 == 0)
                    || (listSize < 100 && listSize % 10 == 0)
                    || (listSize < 250 && listSize % 15 == 0)
                    || (listSize < 500 && listSize % 30 == 0);
        } else {
            return false;
        }
    }

    public void tryShowGeplandeRoute() {
        // Does nothing until the map is ready or while the flag is clear, which keeps repeated
        // calls from stacking duplicate overlays.
        if (mMap != null && mApp.getRunData().shouldRefreshInschrijving) {
            if (mApp.getRunData().hasInschrijving() && mApp.getRunData().getInschrijving().hasRoute()) {
                // The planned route is stored as an encoded polyline string and decoded into
                // coordinates here.
                List<LatLng> polylist = PolylineUtil.decodePoly(mApp.getRunData().getInschrijving().RoutePathEncoded);

                // Routes of two or fewer points are not drawn, and the ghost track is not prepared
                // for them.
                if (polylist.size() > 2) {
                    ghostRunner.prepareGhostTrack(polylist);
                    // A wider white line drawn under a narrower blue one gives the planned route
                    // an outline; the draw order matters.
                    mMap.addPolyline(new PolylineOptions()
                            .addAll(polylist)
                            .color(Color.argb(200, 255, 255, 255))
                            .width(10));
                    mMap.addPolyline(new PolylineOptions()
                            .addAll(polylist)
                            .color(Color.argb(200, 15, 126, 204))
                            .width(7));
                }
            }
            if (mApp.getHardloopspelManager().getCurrentHexagonState() != null) {
                HexagonTile hex = mApp.getHardloopspelManager().getCurrentHexagonState().getHexagon();
                addHexagonToMap(hex);
            }

            // The flag is cleared even when there was no route or hexagon to draw.
            mApp.getRunData().shouldRefreshInschrijving = false;
        }
    }

    private void addHexagonToMap(HexagonTile hex) {
        PolygonOptions options = new PolygonOptions()
                .fillColor(Color.argb(50, 255, 145, 3))
                .strokeColor(Color.argb(255, 255, 145, 3))
                .strokeWidth(DpConverter.dpToPx(3));
        // Vertices are added in the tile's own order to form the polygon outline.
        for (Coordinate vertex : hex.getVertices()) {
            options.add(new LatLng(vertex.Latitude, vertex.Longitude));
        }
        mMap.addPolygon(options);
    }

    public MapView getMapView() {
        return mMapView;
    }

    /**
     * Resets the ghost run and then rebuilds the map from stored data.
     */
    public void clearAndRemoveAllSessionData() {
        if (ghostRunner != null) {
            ghostRunner.clear();
            ghostRunner.prepareGhostRun();
        }
        refreshMapAndShowRoute();
    }

    public void createMapPin(IntervalBucket bucket) {
        if (mMap != null) {
            final String text = getIntervalValueForDisplay(bucket);
            final String unit = getIntervalUnitForDisplay();
            // The pin icon is the interval template drawable with the value and unit written on
            // it.
            final BitmapDescriptor bm = BitmapDescriptorFactory.fromBitmap(MarkerUtil.writeOnDrawable(mContext,
                    getResources().getDrawable(R.drawable.ic_action_ic_marker_interval_template), text, unit));
            this.mMarkerList.add(mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(bucket.latitude, bucket.longitude))
                    .icon(bm)));

            Log.i("TijdMetenRouteFragmentBase#createMapPin", "Adding new pin " + text + " " + unit
                    + " @ lat: " + bucket.latitude + ", lon: " + bucket.longitude);
        }
    }

    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        // mMap is used without a null check, so the map must be ready before this is called.
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t runs linearly from 0 to 1 over 500 ms, and each frame places the marker at the
                // weighted mix of start and target. For example, at 250 ms the marker sits
                // halfway.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                        / duration));
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Visibility is set only when the animation ends, so a marker moving to be
                    // hidden stays visible during its movement.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Does the same as saveInstanceState but without the null check on mMapView.
     */
    public void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
    }
}
