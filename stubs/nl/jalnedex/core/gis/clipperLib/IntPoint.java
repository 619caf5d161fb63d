package nl.jalnedex.core.gis.clipperLib;

/** Stand-in for the embedded Clipper library's IntPoint (not in the tree): a point on the integer grid. */
public class IntPoint {
    public long X;
    public long Y;

    public IntPoint(double x, double y) {
        X = Math.round(x);
        Y = Math.round(y);
    }
}
