package com.dornevik.eventapp.util;

/**
 * A point with float coordinates (raw touch positions), unlike android.graphics.Point.
 */
public class Point {
    public float x;
    public float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * How far (x, y) lies before this point: positive y when (x, y) is above it, so a drag
     * upwards from this start point gives a positive y.
     */
    public Point diff(float x, float y) {
        return new Point(this.x - x, this.y - y);
    }
}
