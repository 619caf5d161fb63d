package nl.jalnedex.core.gis.clipperLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the embedded Clipper library's ClipperOffset (not in the tree). It buffers open
 * paths with round joins and ends only: each segment (or a lone point) becomes a capsule of radius
 * delta, counter-clockwise. The capsules are not merged, so their union is the buffer that Clipper
 * would return as one outline.
 */
public class ClipperOffset {
    private static final int ARC_STEPS = 16;

    private final List<List<IntPoint>> paths = new ArrayList<>();
    private final List<Enums.JoinType> joinTypes = new ArrayList<>();
    private final List<Enums.EndType> endTypes = new ArrayList<>();

    public void AddPath(List<IntPoint> path, Enums.JoinType joinType, Enums.EndType endType) {
        paths.add(new ArrayList<>(path));
        joinTypes.add(joinType);
        endTypes.add(endType);
    }

    public List<List<IntPoint>> Execute(double delta) throws ClipperException {
        List<List<IntPoint>> result = new ArrayList<>();
        for (int p = 0; p < paths.size(); p++) {
            if (joinTypes.get(p) != Enums.JoinType.jtRound || endTypes.get(p) != Enums.EndType.etOpenRound) {
                throw new ClipperException("Only jtRound with etOpenRound is supported here");
            }
            List<IntPoint> path = paths.get(p);
            if (delta <= 0 || path.isEmpty()) {
                continue;
            }
            if (path.size() == 1) {
                result.add(capsule(path.get(0), path.get(0), delta));
            }
            for (int i = 1; i < path.size(); i++) {
                result.add(capsule(path.get(i - 1), path.get(i), delta));
            }
        }
        return result;
    }

    /** Half a circle around b from the right of a→b to its left, then half a circle around a back. */
    private static List<IntPoint> capsule(IntPoint a, IntPoint b, double radius) {
        double angle = Math.atan2(b.Y - a.Y, b.X - a.X);
        List<IntPoint> ring = new ArrayList<>();
        addHalfCircle(ring, b, angle - Math.PI / 2, radius);
        addHalfCircle(ring, a, angle + Math.PI / 2, radius);
        return ring;
    }

    private static void addHalfCircle(List<IntPoint> ring, IntPoint centre, double from, double radius) {
        for (int i = 0; i <= ARC_STEPS; i++) {
            double t = from + Math.PI * i / ARC_STEPS;
            ring.add(new IntPoint(centre.X + radius * Math.cos(t), centre.Y + radius * Math.sin(t)));
        }
    }
}
