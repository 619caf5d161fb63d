package nl.jalnedex.core.gis.clipperLib;

/** Stand-in for the embedded Clipper library's join and end types (not in the tree). */
public class Enums {
    public enum JoinType { jtSquare, jtRound, jtMiter }

    public enum EndType { etClosedPolygon, etClosedLine, etOpenButt, etOpenSquare, etOpenRound }
}
