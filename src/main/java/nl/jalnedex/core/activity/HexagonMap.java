package nl.jalnedex.core.activity;

import nl.jalnedex.core.api.models.HexagonTile;
import nl.jalnedex.core.gis.Coordinate;

/**
 * Geometry of the running-game tiles.
 */
public class HexagonMap {

    private HexagonMap() {
    }

    /**
     * True when the coordinate lies inside the tile's outline (ray casting over its vertices, with
     * longitude as x and latitude as y).
     */
    public static boolean CoordInHex(Coordinate coord, HexagonTile tile) {
        if (coord == null || tile == null || tile.getVertices() == null)
            return false;
        boolean inside = false;
        Coordinate previous = null;
        Coordinate first = null;
        for (Coordinate vertex : tile.getVertices()) {
            if (first == null)
                first = vertex;
            if (previous != null && crosses(coord, previous, vertex))
                inside = !inside;
            previous = vertex;
        }
        if (previous != null && previous != first && crosses(coord, previous, first))
            inside = !inside;
        return inside;
    }

    private static boolean crosses(Coordinate p, Coordinate a, Coordinate b) {
        if ((a.Latitude > p.Latitude) == (b.Latitude > p.Latitude))
            return false;
        double x = a.Longitude + (p.Latitude - a.Latitude) * (b.Longitude - a.Longitude) / (b.Latitude - a.Latitude);
        return p.Longitude < x;
    }
}
