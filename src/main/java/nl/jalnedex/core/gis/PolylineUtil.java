package nl.jalnedex.core.gis;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineUtil {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private PolylineUtil() {
    }

    /**
     * Decodes a route in Google's encoded polyline format (5 decimals). Each value is a delta on
     * the previous point, stored as 5-bit chunks with 63 added, low chunk first, 0x20 marking that
     * another chunk follows; the lowest bit of the result holds the sign.
     */
    public static List<LatLng> decodePoly(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int i = 0; i < 2; i++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    /**
     * Great-circle distance in metres.
     */
    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a))));
    }

    public static float distance(LatLng from, LatLng to) {
        return distance(from.latitude, from.longitude, to.latitude, to.longitude);
    }
}
