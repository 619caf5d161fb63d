package nl.jalnedex.core.activity;

import nl.jalnedex.core.BaseApplication;
import nl.jalnedex.core.api.models.HexagonTile;
import nl.sybelix.common.api.models.HardloopspelTegelModel;

/**
 * A running-game tile met during this workout: the tile, its standing from the server, and the
 * distance run inside it.
 */
public class HexagonState {
    private final HexagonTile mHexagon;
    public final HardloopspelTegelModel tegelStand;
    /**
     * In metres.
     */
    public double afstandInTegel;

    public HexagonState(BaseApplication app, HexagonTile hexagon, HardloopspelTegelModel stand) {
        mHexagon = hexagon;
        tegelStand = stand;
    }

    public HexagonTile getHexagon() {
        return mHexagon;
    }
}
