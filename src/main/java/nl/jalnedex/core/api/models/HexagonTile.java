package nl.jalnedex.core.api.models;

import java.util.List;

import nl.jalnedex.core.gis.Coordinate;

/**
 * A tile of the running game, read from assets/hardloopspel/hexagons.json.
 */
public class HexagonTile {
    public int id;
    public String name;
    public List<Coordinate> vertices;

    public List<Coordinate> getVertices() {
        return vertices;
    }
}
