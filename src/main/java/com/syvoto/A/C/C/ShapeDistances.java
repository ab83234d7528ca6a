/*
 * Computes distances between boxes (u), placements (p), edges and points, and returns 0 whenever
 * the shapes touch or overlap. Each entry method first reduces its input. A placement parallel to
 * an axis becomes a box, overlap is tested early, and anything else becomes a minimum over
 * distances from side to side or from point to side. Every path ends in the point-to-segment
 * routine at the bottom, either directly or through the segment-to-segment helper.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.Point;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Bounds2;
import com.syvoto.layout.energy.Distances;

/**
 * Computes distances between geometric primitives. All methods are pure
 * functions over coordinates.
 */
final class ShapeDistances {

    /**
     * Tolerance passed to the p.A overlap tests; when one of those tests reports a hit, the
     * distance is taken as exactly 0.
     */
    private static final double TOLERANCE = 0.001;

    private ShapeDistances() {
    }

    // whether the placement is parallel to one of the axes
    private static boolean isAxisParallel(BoxPlacement placement) {
        // The doubles are compared exactly, so only the four pairs (0,-1), (0,1), (-1,0) and (1,0)
        // of L() and C() count; a direction that is off by rounding takes the general polygon
        // path.
        return placement.getUpX() == 0.0 && placement.getUpY() == -1.0
                || placement.getUpX() == 0.0 && placement.getUpY() == 1.0
                || placement.getUpX() == -1.0 && placement.getUpY() == 0.0
                || placement.getUpX() == 1.0 && placement.getUpY() == 0.0;
    }

    // bounds of an axis-parallel placement, null for any other placement
    private static Bounds2 axisParallelBounds(BoxPlacement placement) {
        if (placement.getUpX() == 0.0 && placement.getUpY() == -1.0) {
            // Each case shifts the anchor (E(), J()) back by H() or D() along one axis; the two
            // cases with a nonzero L() pass D() and H() to the constructor in swapped order.
            return new Bounds2(placement.getAnchorX(), placement.getAnchorY() - placement.getHeight(), placement.getWidth(), placement.getHeight());
        }
        if (placement.getUpX() == 0.0 && placement.getUpY() == 1.0) {
            return new Bounds2(placement.getAnchorX() - placement.getWidth(), placement.getAnchorY(), placement.getWidth(), placement.getHeight());
        }
        if (placement.getUpX() == 1.0 && placement.getUpY() == 0.0) {
            return new Bounds2(placement.getAnchorX(), placement.getAnchorY(), placement.getHeight(), placement.getWidth());
        }
        if (placement.getUpX() == -1.0 && placement.getUpY() == 0.0) {
            return new Bounds2(placement.getAnchorX() - placement.getHeight(), placement.getAnchorY() - placement.getWidth(), placement.getHeight(), placement.getWidth());
        }
        return null;
    }

    static final double A(Bounds2 box, BoxPlacement placement) {
        if (isAxisParallel(placement)) {
            return A(box, axisParallelBounds(placement));
        }
        if (BoxPlacement.isNear(placement, box, TOLERANCE)) {
            return 0.0;
        }
        // Overlap was ruled out above, so the nearest points lie on the sides, and the minimum
        // over pairs of sides is the true distance.
        return A(box, Distances.corners(placement));
    }

    static final double A(Bounds2 first, Bounds2 second) {
        if (Bounds2.intersects(first, second)) {
            return 0.0;
        }
        // The gap on each axis is signed, but squaring drops the sign. Example: x ranges 0–10 and
        // 13–20 give 3 and y ranges 0–5 and 9–12 give 4, so the distance is 5; if one axis
        // overlaps, its gap is 0 and the result is the other gap.
        double dy = A(first, second, false);
        double dx = A(first, second, true);
        return Math.sqrt(dy * dy + dx * dx);
    }

    private static double A(Bounds2 first, Bounds2 second, boolean xAxis) {
        double a0 = xAxis ? first.getX() : first.getY();
        double a1 = xAxis ? first.getX() + first.getWidth() : first.getY() + first.getHeight();
        double b0 = xAxis ? second.getX() : second.getY();
        double b1 = xAxis ? second.getX() + second.getWidth() : second.getY() + second.getHeight();
        return A(a0, a1, b0, b1);
    }

    static final double A(BoxPlacement placement, com.syvoto.geom.Bend edge) {
        if (BoxPlacement.containsPoint(placement, edge.getStart(), TOLERANCE)) {
            return 0.0;
        }
        // Assumes that p.B yields four corners in order around the outline, so that 0-1, 1-2, 2-3
        // and 3-0 are the sides.
        Point[] corners = Distances.corners(placement);
        return Math.min(Math.min(Math.min(
                A(new com.syvoto.geom.Bend(corners[0], corners[1]), edge),
                A(new com.syvoto.geom.Bend(corners[1], corners[2]), edge)),
                A(new com.syvoto.geom.Bend(corners[2], corners[3]), edge)),
                A(new com.syvoto.geom.Bend(corners[3], corners[0]), edge));
    }

    private static double A(double a0, double a1, double b0, double b1) {
        // Signed gap between [a0,a1] and [b0,b1]: negative when b lies before a, positive when it
        // lies after, and 0 when the ranges overlap or touch; for example a=[0,10] and b=[15,20]
        // give 5.
        if (b1 < a0) {
            return b1 - a0;
        } else if (a1 < b0) {
            return b0 - a1;
        } else {
            return 0.0;
        }
    }

    private static double A(double ax, double ay, double bx, double by,
                            double cx, double cy, double dx, double dy) {
        // For segments that do not cross, the closest pair always includes an endpoint, so four
        // endpoint-to-segment distances are enough; the arguments are reordered into the (ax, bx,
        // ay, by, cx, cy) order of the point routine.
        return Math.min(Math.min(Math.min(
                A(ax, bx, ay, by, cx, cy),
                A(ax, bx, ay, by, dx, dy)),
                A(cx, dx, cy, dy, ax, ay)),
                A(cx, dx, cy, dy, bx, by));
    }

    private static double A(com.syvoto.geom.Bend first, com.syvoto.geom.Bend second) {
        if (com.syvoto.geom.Bend.intersection(first, second) != null) {
            return 0.0;
        }
        return Math.min(Math.min(Math.min(
                A(first, second.getStart()),
                A(first, second.getEnd())),
                A(second, first.getStart())),
                A(second, first.getEnd()));
    }

    private static double A(Bounds2 box, Point[] corners) {
        double min = Double.MAX_VALUE;
        double boxMaxX = box.x + box.getWidth();
        double boxMaxY = box.y + box.getHeight();
        for (int i = 0; i < corners.length; i++) {
            Point start = corners[i];
            Point end = corners[(i + 1) % corners.length];
            // The four box sides are the left and right verticals, then the bottom and top
            // horizontals, each tested against the current side of the polygon.
            min = Math.min(min, A(start.x, start.y, end.x, end.y, box.x, box.y, box.x, boxMaxY));
            min = Math.min(min, A(start.x, start.y, end.x, end.y, boxMaxX, box.y, boxMaxX, boxMaxY));
            min = Math.min(min, A(start.x, start.y, end.x, end.y, box.x, box.y, boxMaxX, box.y));
            min = Math.min(min, A(start.x, start.y, end.x, end.y, box.x, boxMaxY, boxMaxX, boxMaxY));
        }
        return min;
    }

    static final double A(BoxPlacement placement, Point point) {
        if (isAxisParallel(placement)) {
            return A(axisParallelBounds(placement), point);
        }
        if (BoxPlacement.containsPoint(placement, point, TOLERANCE)) {
            return 0.0;
        }
        Point[] corners = Distances.corners(placement);
        double min = Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i++) {
            Point start = corners[i];
            Point end = corners[(i + 1) % corners.length];
            min = Math.min(min, A(start.x, end.x, start.y, end.y, point.x, point.y));
        }
        return min;
    }

    private static double A(Bounds2 box, Point point) {
        if (box.contains(point)) {
            return 0.0;
        }
        double min = Double.MAX_VALUE;
        min = Math.min(min, A(box.x, box.x, box.y, box.y + box.getHeight(), point.x, point.y));
        min = Math.min(min, A(box.x + box.getWidth(), box.x + box.getWidth(), box.y, box.y + box.getHeight(), point.x, point.y));
        min = Math.min(min, A(box.x, box.x + box.getWidth(), box.y, box.y, point.x, point.y));
        min = Math.min(min, A(box.x, box.x + box.getWidth(), box.y + box.getHeight(), box.y + box.getHeight(), point.x, point.y));
        return min;
    }

    static final double A(com.syvoto.geom.Bend edge, Point point) {
        return A(edge.getStart().x, edge.getEnd().x,
                edge.getStart().y, edge.getEnd().y, point.getX(), point.getY());
    }

    // distance of the point (cx, cy) from the segment (ax, ay)-(bx, by)
    static final double A(double ax, double bx, double ay, double by,
                          double cx, double cy) {
        double dx = bx - ax;
        double dy = by - ay;
        double eps = cx - ax;
        double eqs = cy - ay;

        // A non-positive projection means the point lies behind the start, so the start is the
        // nearest point; a segment of zero length always lands here, which avoids the division by
        // zero below.
        if (eps * dx + eqs * dy <= 0.0) {
            return Math.sqrt((eps * eps) + (eqs * eqs));
        }
        // (eps, eqs) now runs from the point to the end, and a non-positive dot product means the
        // point lies past the end.
        eps = dx - eps;
        eqs = dy - eqs;
        if ((eps * dx + eqs * dy) <= 0.0) {
            return Math.sqrt((eps * eps) + (eqs * eqs));
        }
        // Squared perpendicular distance = squared distance to the end minus the squared
        // projection length. Example: segment (0,0)-(10,0) and point (4,3): the vector to the end
        // is (6,-3), the dot product is 60, 60²/100 = 36, 45 - 36 = 9, so the result is 3.
        double temp = (eps * dx + eqs * dy);
        double temp2 = (temp * temp) / (dx * dx + dy * dy);
        double dist = (((eps * eps) + (eqs * eqs)) - temp2);
        // Rounding can push the difference slightly below zero, so it is clamped before sqrt to
        // avoid NaN.
        if (dist < 0.0) {
            return 0.0;
        }
        return Math.sqrt(dist);
    }
}
