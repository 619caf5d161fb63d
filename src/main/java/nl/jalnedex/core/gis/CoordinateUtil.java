/*
 * Geometry helpers for routes held as lists of Coordinate, plus conversion to and from map LatLng
 * points and a reverse-geocoded city name. Route lengths are sums of PolylineUtil.distance over
 * consecutive points. The slicing and resampling methods share one walk: accumulate distance, then
 * interpolate latitude and longitude linearly inside the segment that crosses the target.
 * OffsetRoute scales degrees into integer points so ClipperOffset can buffer the route, then
 * scales the result back.
 */
package nl.jalnedex.core.gis;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.jalnedex.core.gis.clipperLib.ClipperException;
import nl.jalnedex.core.gis.clipperLib.ClipperOffset;
import nl.jalnedex.core.gis.clipperLib.Enums;
import nl.jalnedex.core.gis.clipperLib.IntPoint;

@SuppressWarnings("WeakerAccess,SameParameterValue,Convert2Diamond,Convert2MethodRef")
public class CoordinateUtil {

    /**
     * Moves a point by a distance along a bearing in degrees clockwise from north, using a flat
     * local scale measured at the start point: bearing 0 changes only latitude, bearing 90
     * essentially only longitude.
     */
    public static Coordinate Offset(Coordinate point, double bearing, double distanceInM) {
        // Meters per degree of latitude and longitude around the point
        double convLng = distance(point, new Coordinate(point.Latitude + 0.001, point.Longitude)) *1000;
        double convLat = distance(point, new Coordinate(point.Latitude, point.Longitude + 0.001)) *1000;

        double dLat = (distanceInM*Math.cos((Math.PI*bearing)/180))/convLng;
        double dLng = (distanceInM*Math.sin((Math.PI*bearing)/180))/convLat;

        return new Coordinate(point.Latitude + dLat,point.Longitude + dLng);
    }

    /**
     * Returns the stretch between two distances from the route start: an interpolated start point,
     * the vertices strictly between, and an interpolated end point. Reversed bounds are swapped
     * and equal bounds give one point. An empty route, or a start past the route's length, gives
     * an empty list. An end past the length leaves the end point off.
     */
    public static List<Coordinate> pathBetweenDistances(List<Coordinate> coordinates, double startDistanceInMeters, double endDistanceInMeters) {
        List<Coordinate> result = new ArrayList<Coordinate>();

        if (coordinates.size() != 0) {
            if (startDistanceInMeters == endDistanceInMeters) {
                Coordinate c = coordinateAtDistance(coordinates, startDistanceInMeters);
                result.add(c);
            } else {
                if (endDistanceInMeters < startDistanceInMeters) {
                    double tmp = startDistanceInMeters;
                    startDistanceInMeters = endDistanceInMeters;
                    endDistanceInMeters = tmp;
                }

                Coordinate prev = coordinates.get(0);
                double prev_d = 0;

                double d = 0;

                boolean found = false;

                for (Coordinate point : coordinates) {
                    d += distance(prev, point);
                    // add start point
                    if (!found && d >= startDistanceInMeters) {
                        // p is the fraction of the segment from prev: with prev_d 100, d 200 and
                        // start 150 it is 1 - 50/100 = 0.5. A zero-length segment uses 1 so
                        // nothing is divided by zero.
                        double p = d == prev_d ? 1 : 1 - ((d - startDistanceInMeters) / (d - prev_d));
                        found = true;
                        Coordinate c = interpolate(prev, point, p);
                        result.add(c);
                    }

                    if (found && d > startDistanceInMeters && d < endDistanceInMeters) {
                        result.add(point);
                    }

                    // add end point, and exit
                    if (found && d >= endDistanceInMeters) {
                        // Start and end may fall in the same segment, so one pass can add both
                        // points.
                        double p = (endDistanceInMeters - prev_d) / (d - prev_d);
                        Coordinate c = interpolate(prev, point, p);
                        result.add(c);
                        return result;
                    }
                    prev_d = d;
                    prev = point;
                }
            }
        }
        return result;
    }

    /**
     * Buffers the route by offsetInMeters with round joins and round open ends, and returns each
     * outline polygon as a list of Coordinate.
     */
    public static List<List<Coordinate>> OffsetRoute(List<Coordinate> currentCourse, double offsetInMeters){

        // The offset becomes scaled latitude units by moving the first point north by that
        // distance: if that shifts latitude by 0.00009 degrees, Execute gets 0.00009 × 170000 =
        // 15.3.
        double cropPoint = Math.abs(currentCourse.get(0).Latitude-Offset(currentCourse.get(0), 0, offsetInMeters).Latitude);
        cropPoint = 170000*cropPoint;

        List<IntPoint> coursePath = new ArrayList<IntPoint>();

        for (Coordinate course: currentCourse){
            // Clipper works on integer points, so latitude is scaled by 170000 into X and
            // longitude by 100000 into Y; the same factors undo this below.
            IntPoint p = new IntPoint(course.Latitude*170000, course.Longitude*100000);
            coursePath.add(p);
        }

        ClipperOffset clipperOffset = new ClipperOffset();
        clipperOffset.AddPath(coursePath, Enums.JoinType.jtRound, Enums.EndType.etOpenRound);

        List<List<IntPoint>> offsetRoute = null;
        try {
            offsetRoute = clipperOffset.Execute(cropPoint);
        }catch(ClipperException e){
            e.printStackTrace();
        }

        List<List<Coordinate>> outerOffset = new ArrayList<List<Coordinate>>();

        for (List<IntPoint> intPointList : offsetRoute){

            List<Coordinate> courseList = new ArrayList<Coordinate>();

            for (IntPoint intPoint : intPointList){
                Coordinate c= new Coordinate(intPoint.X/170000.0, intPoint.Y/100000.0);
                courseList.add(c);
            }

            outerOffset.add(courseList);
        }

        return outerOffset;
    }

    public static float distance(Coordinate p1, Coordinate p2) {
        return PolylineUtil.distance(p1.Latitude, p1.Longitude, p2.Latitude, p2.Longitude);
    }

    /**
     * Sums the distances of consecutive points, the first step pairing the first point with
     * itself; an empty list gives 0.
     */
    public static double distance(List<Coordinate> coordinates) {
        double distance = 0;

        if (coordinates.size() != 0) {
            Coordinate prev = coordinates.get(0);

            for (Coordinate c : coordinates) {
                distance += distance(prev, c);
                prev = c;
            }
        }
        return distance;
    }

    /**
     * Linearly interpolates between two coordinates, where
     * p1 = 0.0 and p2 = 1.0.
     *
     * @param interpolation in range [0.0 -> 1.0] inclusive
     */
    public static Coordinate interpolate(Coordinate p1, Coordinate p2, double interpolation) {
        // Equals p1 + (p2 - p1) × t, straight in degrees: latitudes 52.0 and 52.4 at 0.25 give
        // 52.1.
        double lat = p1.Latitude - (p1.Latitude - p2.Latitude) * interpolation;
        double lng = p1.Longitude - (p1.Longitude - p2.Longitude) * interpolation;
        return new Coordinate(lat, lng);
    }


    /**
     * Returns the heading from p1 to p2 in degrees clockwise from north, from 0 up to 360,
     * treating latitude and longitude deltas as the same scale; a point due west gives -90 from
     * atan2, shifted to 270.
     */
    public static float calculateAngle(Coordinate p1, Coordinate p2) {

        float rotation = (float) toDegrees(Math.atan2(
                toRadian(p2.Longitude - p1.Longitude),
                toRadian(p2.Latitude - p1.Latitude)));

        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }


    /**
     * Interpolates inside the first segment whose accumulated distance reaches the target. An
     * empty list gives null, a target past the route's length gives the last point, and a target
     * of zero or less gives the first point, since the first step has d equal to prev_d and uses
     * fraction 1.
     */
    public static Coordinate coordinateAtDistance(List<Coordinate> coordinates, double distanceInMeters) {
        if (coordinates.size() != 0) {
            Coordinate c1;

            Coordinate prev = coordinates.get(0);
            double d = 0;
            double prev_d = 0;


            for (Coordinate point : coordinates) {
                d += distance(prev, point);

                if (d >= distanceInMeters) {
                    double p = d == prev_d ? 1 : 1 - ((d - distanceInMeters) / (d - prev_d));
                    c1 = interpolate(prev, point, p);
                    return c1;
                }
                prev_d = d;
                prev = point;
            }
            c1 = coordinates.get(coordinates.size() - 1);
            return c1;
        }
        return null;
    }

    /**
     * Places a point every meters along the route, starting one interval after the first point. An
     * empty route or meters of zero or less gives an empty list, which keeps the inner loop from
     * never advancing.
     */
    public static List<Coordinate> coordinatesWithDistanceInBetween(List<Coordinate> coordinates, double meters) {
        List<Coordinate> points = new ArrayList<Coordinate>();

        if (coordinates.size() != 0 && meters > 0) {
            Coordinate c1 = coordinates.get(0);
            double nextPoint = meters;
            double dist = 0;
            double olddist;

            for (Coordinate c2 : coordinates) {
                olddist = dist;
                dist += distance(c1, c2);
                // One segment can yield several points: with meters 100 and a segment from 250 to
                // 400, it adds the point at 300 with m = 50/150, while 400 waits because the test
                // is strict.
                while (dist > nextPoint) {
                    double m = (nextPoint - olddist) / (dist - olddist);
                    points.add(new Coordinate(
                            c1.Latitude + ((c2.Latitude - c1.Latitude) * m),
                            c1.Longitude + ((c2.Longitude - c1.Longitude) * m))
                    );
                    nextPoint += meters;
                }
                c1 = c2;
            }
        }
        return points;
    }

    public static List<Coordinate> convertLatLngToCoordinate(List<LatLng> latLngs) {
        List<Coordinate> coordinates = new ArrayList<>();

        for(LatLng latLng : latLngs) {
            coordinates.add(new Coordinate(latLng.latitude, latLng.longitude));
        }
        return coordinates;
    }

    public static List<LatLng> convertCoordinateToLatLng(List<Coordinate> coords) {
        List<LatLng> latLngs = new ArrayList<>();

        for(Coordinate latLng : coords) {
            latLngs.add(new LatLng(latLng.Latitude, latLng.Longitude));
        }
        return latLngs;
    }

    private static double toRadian(double val) {
        return (Math.PI / 180) * val;
    }

    private static double toDegrees(double rad) {
        return rad * 180 / Math.PI;
    }

    /**
     * Asks the platform Geocoder for one address at the position and returns its locality. Returns
     * null when the lookup throws an IOException or finds nothing, and the locality itself may be
     * null. The call blocks while the lookup runs.
     */
    @Nullable
    public static String getCityName(Context context, double lat, double lng) {
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            Log.e("CoordinateUtil", "Could not get cityname", e);
            e.printStackTrace();
        }

        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0).getLocality();
        }
        return null;
    }
}
