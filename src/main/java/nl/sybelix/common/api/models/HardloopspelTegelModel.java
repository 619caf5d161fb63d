package nl.sybelix.common.api.models;

/**
 * The standing of one tile of the running game. Tegel is null when the server knows no tile.
 */
public class HardloopspelTegelModel extends GenericModel {
    public HardloopspelTegel Tegel;

    public static class HardloopspelTegel {
        public int Id;
        public String Naam;
    }
}
