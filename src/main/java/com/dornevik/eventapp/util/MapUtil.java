/*
 * Google Maps camera and distance helpers. tryMoveCameraToBounds fits the given bounds, and if
 * that throws IllegalStateException it retries once with zero padding. getMeasuredDistance returns
 * the shorter side of a bounds rectangle in metres. tryMoveCamera centers on a point once the map
 * is ready. If that move throws, it initializes Maps and calls itself again after the next layout
 * pass or after the map loads.
 */
package com.dornevik.eventapp.util;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import nl.sybelix.common.converters.DpConverter;

/**
 * Helper class to help with map functionalities that are not specific to a fragment.
 */
public class MapUtil {

    /**
     * Attempts a camera change of the map to fit the bounds.
     *
     * @param map     - the map
     * @param bounds  - the bounds the camera should focus on
     * @param padding - the padding for the bounds
     */
    public static void tryMoveCameraToBounds(final GoogleMap map, final LatLngBounds bounds, final int width, final int height, final int padding) {
        try {
            // The padding is given in dp and converted to pixels here. The width and height are
            // passed through unchanged as pixels.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, DpConverter.dpToPx(padding)));
        } catch (IllegalStateException e) {
            // A second failure is swallowed, so the camera simply stays where it was.
            try { // Retry without padding
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 0));
            } catch (IllegalStateException ie) {
            }
        }
    }

    /**
     * Gets the measured distance for smallest rectangle.
     *
     * @return - the distance
     */
    public static float getMeasuredDistance(LatLngBounds latLngBounds) {
        // Three corners are built. Northeast to northwest measures the width along the northern
        // edge, and northeast to southeast measures the height along the eastern edge, both in
        // metres.
        Location northeast = new Location("northeast");
        northeast.setLatitude(latLngBounds.northeast.latitude);
        northeast.setLongitude(latLngBounds.northeast.longitude);
        Location northWest = new Location("northwest");
        northWest.setLatitude(latLngBounds.northeast.latitude);
        northWest.setLongitude(latLngBounds.southwest.longitude);
        Location southEast = new Location("southeast");
        southEast.setLatitude(latLngBounds.southwest.latitude);
        southEast.setLongitude(latLngBounds.northeast.longitude);
        float horizontalDistance = northeast.distanceTo(northWest);
        float verticalDistance = northeast.distanceTo(southEast);
        Log.i("MapUtil", northWest.toString() + ", " + northeast.toString() + ", " + southEast.toString());

        // For example, bounds 1200 m wide and 3000 m tall return 1200.
        float smallest = Math.min(horizontalDistance, verticalDistance);
        return smallest;
    }

    /**
     * With a null mapView, nothing happens.
     */
    public static void tryMoveCamera(final MapView mapView, final LatLng loc, final int zoomLevel, final boolean animate) {
        if (mapView != null) {
            // The camera moves in a callback, after this method has returned.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        if (animate)
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
                        else
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoomLevel));
                    } catch (Exception e) {
                        // Maps is initialized before any retry, so the next attempt can create
                        // camera updates.
                        MapsInitializer.initialize(mapView.getContext());
                        // Retry once the map has been laid out or loaded
                        if (mapView.getViewTreeObserver().isAlive()) {
                            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @SuppressLint("NewApi")

                                @Override
                                public void onGlobalLayout() {
                                    // The listener removes itself before retrying, so each
                                    // registration runs only once, even though later layouts still
                                    // happen.
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    tryMoveCamera(mapView, loc, zoomLevel, animate);
                                }
                            });
                        } else if (googleMap != null) {
                            // Only used when the view tree observer is no longer alive. Setting
                            // this callback replaces any load callback already set on the map.
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    // A null location is checked only on this path. The layout
                                    // path retries regardless.
                                    if (loc != null)
                                        tryMoveCamera(mapView, loc, zoomLevel, animate);
                                }
                            });
                        }
                    }
                }
            });
        }
    }
}
