package nl.jalnedex.core.gis.clipperLib;

/** Stand-in for the embedded Clipper library's ClipperException (not in the tree). */
public class ClipperException extends Exception {
    public ClipperException(String message) {
        super(message);
    }
}
