package nl.jalnedex.core.gis;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

public class PolylineUtilTest {

    @Test
    public void decodesEveryPointOfAnEncodedRoute() {
        // Encoded by hand from (52.09074, 5.12142), (52.09, 5.12), (-33.86882, 151.20929):
        // a small step back in both coordinates, then a jump with a sign change.
        List<LatLng> points = PolylineUtil.decodePoly("c~||H{gg^rCzGryskOaatzZ");

        assertEquals(3, points.size());
        assertEquals(52.09074, points.get(0).latitude, 1e-9);
        assertEquals(5.12142, points.get(0).longitude, 1e-9);
        assertEquals(52.09, points.get(1).latitude, 1e-9);
        assertEquals(5.12, points.get(1).longitude, 1e-9);
        assertEquals(-33.86882, points.get(2).latitude, 1e-9);
        assertEquals(151.20929, points.get(2).longitude, 1e-9);

        assertEquals(0, PolylineUtil.decodePoly("").size());
    }

    @Test
    public void distanceIsMeasuredAlongTheEarth() {
        // One degree along a meridian is 2 * pi * 6371008.8 m / 360.
        assertEquals(111195.08f, PolylineUtil.distance(52, 5, 53, 5), 0.5f);
        assertEquals(111195.08f, PolylineUtil.distance(new LatLng(0, 0), new LatLng(0, 1)), 0.5f);
        assertEquals(0f, PolylineUtil.distance(52.1, 5.1, 52.1, 5.1), 0f);
    }
}
