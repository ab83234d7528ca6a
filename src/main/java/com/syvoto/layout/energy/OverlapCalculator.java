/*
 * Scores, as values from zero to one, how much two placed boxes overlap and how well a line
 * segment matches a placed box. Boxes whose up vector is one of the four axis directions become
 * plain left/top/width/height rectangles and use cheap rectangle arithmetic. Other boxes go
 * through their corner polygons: segment crossings and contained corners are sorted by
 * AngleComparator, and a shoelace sum over them gives the area. The static scratchBounds and
 * scratchCorners are shared by all calls and overwritten by each, so a caller must copy values out
 * before the next store, as overlapRatio does.
 */
package com.syvoto.layout.energy;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Point;

import java.util.Comparator;

class OverlapCalculator {

    private OverlapCalculator() { }

    /**
     * Tolerance handed to the BoxPlacement containment and intersection tests.
     */
    private static final double EPSILON = 0.001 ;
    /**
     * Tolerance for the slope and interval arithmetic in segmentIntersection; crossings closer
     * than this to a segment end are not reported.
     */
    private static final double TOLERANCE = 1e-8 ;
    /**
     * Weights of the center score and the clipped-length score in the segment similarity; with 3
     * and 1 the center term contributes three quarters.
     */
    private static final int CENTER_WEIGHT = 3 ;
    private static final int LENGTH_WEIGHT = 1 ;
    /**
     * Shared output of storeScratchBounds; every call overwrites it, so its fields must be read
     * before the next call.
     */
    private static final Bounds scratchBounds = new Bounds(0,0,0,0);
    /**
     * Shared buffer of four x/y corner pairs, filled by computeCorners or fillCorners and read at
     * once by segmentRectIntersections.
     */
    private static final double[] scratchCorners = new double[8] ;

    /**
     * Converts an axis-aligned box into top-left corner plus extent in scratchBounds; for a
     * horizontal up vector width and height are swapped, since the box's height then runs along x.
     * Example: up (0,-1), anchor (10,20), width 4, height 2 gives left 10, top 18, width 4, height
     * 2. For any other up vector nothing is written and old contents remain, so callers check
     * isAxisAligned first.
     */
    private static void storeScratchBounds(BoxPlacement box) {
        if(box.getUpX() == 0 && box.getUpY() == -1) {
            scratchBounds.left = box.getAnchorX();
            scratchBounds.top = box.getAnchorY() - box.getHeight() ;
            scratchBounds.height = box.getHeight() ;
            scratchBounds.width = box.getWidth() ;
        } else if(box.getUpX() == 0 && box.getUpY() == 1) {
            scratchBounds.left = box.getAnchorX() - box.getWidth() ;
            scratchBounds.top = box.getAnchorY();
            scratchBounds.height = box.getHeight() ;
            scratchBounds.width = box.getWidth() ;
        } else if(box.getUpX() == 1 && box.getUpY() == 0) {
            // direction to the right
            scratchBounds.left = box.getAnchorX() ;
            scratchBounds.top = box.getAnchorY() ;
            scratchBounds.height = box.getWidth() ;
            scratchBounds.width = box.getHeight() ;
        } else if (box.getUpX() == -1 && box.getUpY() == 0) {
            // direction to the left
            scratchBounds.left = box.getAnchorX() - box.getHeight() ;
            scratchBounds.top = box.getAnchorY() - box.getWidth() ;
            scratchBounds.height = box.getWidth() ;
            scratchBounds.width = box.getHeight() ;
        }
    }

    /**
     * True only when the up vector is exactly one of the four unit axis directions; these exact
     * comparisons decide which boxes take the rectangle shortcut.
     */
    private static boolean isAxisAligned(BoxPlacement box) {
        return box.getUpX() == 0 && box.getUpY() == -1
                || box.getUpX() == 0 && box.getUpY() == 1
                || box.getUpX() == -1 && box.getUpY() == 0
                || box.getUpX() == 1 && box.getUpY() == 0;
    }

    /**
     * Returns the area that two boxes overlap versus the area of the smaller box.
     * If they don't overlap, zero is returned, otherwise a value in <code>(0,1]</code>.
     */
    static final double overlapRatio(BoxPlacement a, BoxPlacement b) {
        // The fields for a are copied into locals before the call for b overwrites scratchBounds.
        if(isAxisAligned(a) && isAxisAligned(b)) {
            storeScratchBounds(a);
            double ax = scratchBounds.left;
            double ay = scratchBounds.top;
            double aheight = scratchBounds.height;
            double awidth = scratchBounds.width;
            storeScratchBounds(b);
            double bx = scratchBounds.left;
            double by = scratchBounds.top;
            double bwidth = scratchBounds.width;
            double bheight = scratchBounds.height;
            return rectOverlapRatio(ax, ay, awidth, aheight, bx, by, bwidth, bheight);
        }
        // Containment is tested both ways with EPSILON; the contained box lies wholly in the
        // overlap, so the ratio against the smaller box is 1.
        if (BoxPlacement.contains(a, b, EPSILON) || BoxPlacement.contains(b, a, EPSILON) ||
                b.equals(a)) {
            // one box contains the other, so they overlap fully
            return 1.0 ;
        } else {
            // Otherwise the overlap is the convex polygon formed by edge crossings and mutually
            // contained corners, already sorted around their centroid.
            Point[] intersectionPoints = intersectionPoints(a, b);
            if (intersectionPoints != null) {
                double overlap = 0 ;
                // Shoelace sum in trapezoid form; it is only correct because the points are in
                // angular order. Repeated points add zero terms, since their y difference is zero.
                for(int i = 0 ; i < intersectionPoints.length ; i++) {
                    int next = (i + 1) % intersectionPoints.length;
                    overlap += ((intersectionPoints[i].x + intersectionPoints[next].x)) * (intersectionPoints[next].y - intersectionPoints[i].y);
                }
                overlap = Math.abs(0.5 * overlap);
                // Dividing by each box area and taking the maximum measures the overlap against
                // the smaller box. Example: two 2x2 squares sharing a 1x1 square give 1/4 from
                // both.
                return Math.max(overlap / (a.getWidth() * a. getHeight()), overlap / ( b.getWidth() * b.getHeight()));
            } else {
                return 0.0 ;
            }
        }
    }

    /**
     * The rectangle is wrapped in a BoxPlacement so it goes through the same dispatch as two
     * boxes.
     */
    static final double overlapRatioWithRect(BoxPlacement box, Bounds2 rect) {
        return overlapRatio(box, new BoxPlacement(rect)) ;
    }

    /**
     * Rectangles given as top-left corner and size. Full containment is found by testing two
     * opposite corners of one rectangle against the other; otherwise the overlap is the product of
     * the shared x and y ranges. Example: (0,0,4,2) and (3,1,2,2) share x 3..4 and y 1..2, area 1,
     * giving max(1/8, 1/4) = 0.25.
     */
    private static double rectOverlapRatio(double x1, double y1, double w1, double h1, double x2, double y2, double w2, double h2) {
        if(Bounds2.containsPoint(x1, y1, w1, h1, x2, y2, false) && Bounds2.containsPoint(x1, y1, w1, h1, x2  + w2, y2 + h2, false)
        || Bounds2.containsPoint(x2, y2, w2, h2, x1, y1, false) && Bounds2.containsPoint(x2, y2, w2, h2, x1  + w1, y1 + h1, false) 
        || x1 == x2 && y1 == y2 && w1 == w2 && h1 == h2) {
            return 1.0;
        } else if(rectsIntersect(x1, y1, w1, h1, x2, y2, w2, h2)) {
            double newx = Math.max(x1, x2);
            double newy = Math.max(y1, y2);
            double overlap = (Math.min(x1+w1, x2+w2) - newx) * (Math.min(y1+h1, y2+h2) - newy);
            return Math.max(overlap / (w1 * h1), overlap / (w2 * h2));
        } else {
            return 0.0 ;
        }
    }

    /**
     * Strict comparisons, so rectangles that only share an edge or a corner do not intersect and
     * yield 0.
     */
    private static boolean rectsIntersect(double x1, double y1, double w1, double h1, double x2, double y2, double w2, double h2) {
        return x1 + w1 > x2 &&
                y1 + h1 > y2 &&
                x1 < x2 + w2 &&
                y1 < y2 + h2;
    }

    /**
     * Returns all points that belong to the border of the intersection of the two given boxes,
     * or null if there are none.
     * Any point in the area of intersection must be inside the convex hull of these points.
     */
    private static Point[] intersectionPoints(BoxPlacement a, BoxPlacement b) {
        // Corners arrive as four x/y pairs in cycle order, so indices i and i+2 modulo 8 start and
        // end one edge.
        double[] aBoundingPoly = BoxPlacement.getCorners(a) ;
        double[] bBoundingPly = BoxPlacement.getCorners(b) ;
        CoordinateList result = new CoordinateList() ;
        // intersect each edge of a with each edge of b (four corners as x/y pairs)
        for(int i = 0 ; i < 7 ; i += 2) {
            // i runs 0, 2, 4, 6; the modulo wraps the last edge from the fourth corner back to the
            // first.
            double x1 = aBoundingPoly[i] ;
            double y1 = aBoundingPoly[i+1] ;
            double x2 = aBoundingPoly[(i+2)%8] ;
            double y2 = aBoundingPoly[(i+3)%8] ;
            for(int j = 0 ; j < 7 ; j += 2) {
                Point p = segmentIntersection(x1,y1,x2,y2,
                        bBoundingPly[j],bBoundingPly[j+1],
                        bBoundingPly[(j+2)%8],bBoundingPly[(j+3)%8]);
                // segmentIntersection excludes crossings at segment ends, so corners lying on the
                // other box's edges are picked up only by the containment pass below.
                if(p != null) {
                    result.add(p);
                }
            }
        }
        // additionally check whether points of one box are contained in the other
        for(int i = 0 ; i < 7 ; i += 2) {
            // Corners of either box inside the other are vertices of the intersection polygon;
            // EPSILON lets border corners count too, which may add a point twice.
            if(BoxPlacement.containsPoint(a, bBoundingPly[i], bBoundingPly[i+1], EPSILON)) {
                result.add(new Point(bBoundingPly[i], bBoundingPly[i+1]));
            }
            if(BoxPlacement.containsPoint(b, aBoundingPoly[i], aBoundingPoly[i+1], EPSILON)) {
                result.add(new Point(aBoundingPoly[i], aBoundingPoly[i+1]));
            }
        }
        // No crossing and no contained corner means the boxes are disjoint; overlapRatio turns
        // null into 0.
        if(result.isEmpty()) {
            return null ;
        }
        Point[] pointsAsArray = new Point[result.size()] ;
        int i = 0 ;
        for (CoordinateIterator coords = result.cursor(); coords.ok(); coords.next()) {
            pointsAsArray[i++] = (Point) coords.current() ;
        }
        // The intersection of two rectangles is convex, so ordering its vertices by angle around
        // their mean point gives the boundary order the area sum needs.
        IntMath.sort(pointsAsArray, new AngleComparator(pointsAsArray));
        return pointsAsArray;
    }

    /**
     * Sign of the z component of the cross product of the two vectors; collinear vectors give zero
     * and count as false. Example: (1,0) and (0,1) give 1, so true.
     */
    public static final boolean isCounterClockwise(double x1, double y1, double x2, double y2) {
        return x1 * y2 - y1 * x2 > 0.0 ;
    }

    /**
     * Orders points by the full angle of the vector from each point to the mean of all given
     * points, measured from the direction (0,-1).
     */
    private static class AngleComparator implements Comparator<Object> {

        /**
         * Mean of the constructor's points; never built from an empty array here, because
         * intersectionPoints returns null first.
         */
        private Point centroid ;

        AngleComparator(Point[] polyPoints) {
            double xsum = 0;
            double ysum = 0;
            for (int i = 0 ; i < polyPoints.length ; i++) {
                xsum += polyPoints[i].x;
                ysum += polyPoints[i].y;
            }
            centroid = new Point(xsum / polyPoints.length, ysum / polyPoints.length) ;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // calculate the angles in relation to the centroid and y-axis
            Point p1 = (Point) o1 ;
            Point p2 = (Point) o2 ;
            // Vectors run from each point to the centroid.
            double vx1 = centroid.x - p1.x ;
            double vy1 = centroid.y - p1.y ;
            double vx2 = centroid.x - p2.x ;
            double vy2 = centroid.y - p2.y ;
            // The dot product with (0,-1) over the vector length is the cosine of the angle to
            // that direction, so acos yields 0 to pi.
            double v1scalar = - vy1;
            v1scalar = v1scalar / Math.sqrt((vx1 * vx1) + (vy1 * vy1));
            double v2scalar = - vy2;
            v2scalar = v2scalar / Math.sqrt((vx2 * vx2) + (vy2 * vy2));

            double angle1 = Math.acos(v1scalar);
            double angle2 = Math.acos(v2scalar);
            // The cross product with (0,-1) reduces to vx; when vx is not positive the angle is
            // mirrored into pi to 2pi, giving one value per direction. Example: v = (1,0) keeps
            // pi/2, v = (-1,0) becomes 3pi/2, and v = (0,-1) becomes 2pi.
            if(!isCounterClockwise(0,-1,vx1,vy1)) {
                angle1 = 2*Math.PI - angle1 ;
            }
            if(!isCounterClockwise(0,-1,vx2,vy2)) {
                angle2 = 2*Math.PI - angle2 ;
            }
            // A point equal to the centroid has length zero, its angle is NaN, and every
            // comparison with it falls through to 0.
            if(angle1 < angle2) {
                return -1 ;
            } else if(angle1 > angle2) {
                return 1 ;
            } else {
                return 0 ;
            }

        }
    }

    /**
     * Returns a value [0,1], where zero is returned if the given line segment does not intersect the box.
     * A maximum value is reached the closer the size and position of the box and length, angle and position of the line segment match.
     * @param box the rectangle
     * @param bend the line segment
     * @return [0,1] whether box and bend intersect or not
     */
    static final double segmentSimilarity(BoxPlacement box, Bend bend) {
        if(isAxisAligned(box)) {
            // axis-aligned boxes are handled as plain rectangles
            storeScratchBounds(box);
            return segmentPointDistanceScore(
                    scratchBounds.left, scratchBounds.top, scratchBounds.width, scratchBounds.height,
                    bend.getStart().x, bend.getStart().y, bend.getEnd().x, bend.getEnd().y);
        } else {
            double score ;
            // No contact gives 0 before any division by box dimensions.
            if (!BoxPlacement.intersects(box, bend, EPSILON)) {
                score = 0;
            } else {
                double boxWidth = box.getWidth() ;
                double boxHeight = box.getHeight() ;
                // A box of zero width and height that the bend touches scores the maximum.
                if(boxWidth == 0 && boxHeight == 0) {
                    return 1.0 ;
                }

                Point boxCenter = box.getCenter();
                double refDistance;
                // distance between box anchor and center as reference
                refDistance = pointDistance(boxCenter.x,boxCenter.y,box.getAnchorX(),box.getAnchorY());
                // Full diagonal, the longest segment the box can hold, so distScore stays at most
                // 1 for a clipped piece.
                double refLength = Math.sqrt(boxWidth * boxWidth + boxHeight * boxHeight) ;

                double bendy1 = bend.getStart().y ;
                double bendx1 = bend.getStart().x ;
                double bendx2 = bend.getEnd().x ;
                double bendy2 = bend.getEnd().y ;

                // we clip the edge to the bounds calculated by the box placement
                double x1, y1, x2, y2 ;
                // Corners in cycle order go into the shared buffer, which segmentRectIntersections
                // reads at once.
                computeCorners(box, scratchCorners);
                Point[] isectPoints = segmentRectIntersections(scratchCorners, bendx1, bendy1, bendx2, bendy2) ;
                // No border crossing: the bend, already known to touch the box, is used as is.
                if (isectPoints == null) {
                    x1 = bendx1;
                    y1 = bendy1;
                    x2 = bendx2;
                    y2 = bendy2;
                } else if (isectPoints.length == 1) {
                    boolean p1Inside = BoxPlacement.containsPoint(box, bendx1, bendy1, EPSILON) ;
                    x1 = p1Inside ? bendx1 : bendx2 ;
                    y1 = p1Inside ? bendy1 : bendy2 ;
                    x2 = isectPoints[0].x ;
                    y2 = isectPoints[0].y ;
                } else {
                    x1 = isectPoints[0].x ;
                    y1 = isectPoints[0].y ;
                    x2 = isectPoints[1].x ;
                    y2 = isectPoints[1].y ;
                }

                // Example for a 4x3 box: a bend through the center parallel to the long side clips
                // to length 4, so distScore is 4/5 = 0.8; its distance to the center is 0, so
                // centerScore is 1 and the score is (3*1 + 0.8)/4 = 0.95.
                double dist = pointDistance(x1, y1, x2, y2);
                double distScore = dist / refLength;
                double distToCenter = DistanceCalculator.segmentPointDistance(x1, x2, y1, y2, boxCenter.getX(), boxCenter.getY());
                double centerScore = 1 - (distToCenter / refDistance);

                // weighted combination of the distance to the center and the clipped length
                score = (CENTER_WEIGHT * centerScore + LENGTH_WEIGHT * distScore) / (CENTER_WEIGHT + LENGTH_WEIGHT);
            }
            return score;
        }
    }

    /**
     * Builds the four corners in cycle order from the anchor: along the up vector by the height,
     * then along the perpendicular (-upY, upX) by the width.
     * Example: anchor (10,20), up (0,-1), width 4, height 2 gives (10,20), (10,18), (14,18),
     * (14,20), the same rectangle storeScratchBounds produces.
     */
    private static void computeCorners(BoxPlacement pl, double[] bounds) {
        double upX = pl.getUpX();
        double upY = pl.getUpY();
        double height = pl.getHeight();
        double width = pl.getWidth();
        double anchorX = pl.getAnchorX();
        double anchorY = pl.getAnchorY();

        double bx0 = anchorX;
        double by0 = anchorY;
        double bx1 = anchorX + upX * height;
        double by1 = anchorY + upY * height;

        double bx2 = anchorX + upX * height - upY * width;
        double by2 = anchorY + upY * height + upX * width;
        double bx3 = anchorX - upY * width;
        double by3 = anchorY + upX * width;

        bounds[0] = bx0;
        bounds[1] = by0;
        bounds[2] = bx1;
        bounds[3] = by1;
        bounds[4] = bx2;
        bounds[5] = by2;
        bounds[6] = bx3;
        bounds[7] = by3;
    }

    /**
     * Corners of an axis-aligned rectangle in cycle order, down the left side first, so
     * consecutive pairs form the edges segmentRectIntersections walks.
     */
    private static void fillCorners(double x, double y, double w, double h, double[] bounds) {
        bounds[0] = x;
        bounds[1] = y;

        bounds[2] = x;
        bounds[3] = y + h;

        bounds[4] = x + w;
        bounds[5] = y + h;

        bounds[6] = x + w;
        bounds[7] = y;
    }

    /**
     * Given an axis-aligned box defined by x y w h and a line, returns a value in [0,1] whether the line intersects the box.
     * A maximum value is reached the closer the size and position of the box and length, angle and position of the line match.
     * @return [0,1]
     */
    private static double segmentPointDistanceScore(double x, double y, double w, double h, double lx1, double ly1, double lx2, double ly2) {
        // first test whether line intersects the box at all
        if(!Bend.segmentIntersectsRect(x, y, x+w, y+h, lx1, ly1, lx2, ly2)) {
            return 0.0;
        } else if (h == 0 && w == 0) {
            // trivial
            return 1.0;
        }

        // Same scoring as the rotated case in segmentSimilarity: refDistance is half the diagonal,
        // refLength the full diagonal, and the segment is clipped to the rectangle before
        // measuring.
        double refDistance;
        // default to distance between corner (x, y) and center of the box
        double cx = x + w * 0.5 ;
        double cy = y + h * 0.5 ;
        refDistance = pointDistance(cx, cy, x, y);

        double refLength = Math.sqrt(w * w + h * h);
        // we clip the edge to the bounds calculated by the box placement
        double x1, y1, x2, y2 ;
        fillCorners(x, y, w, h, scratchCorners);

        Point[] isectPoints = segmentRectIntersections(scratchCorners, lx1, ly1, lx2, ly2) ;
        if(isectPoints == null) {
            x1 = lx1 ; y1 = ly1;
            x2 = lx2 ; y2 = ly2;
        } else if(isectPoints.length == 1) {
            // The rectangle itself, not the crossing list, tells which end of the segment lies
            // inside.
            boolean p1Inside = Bounds2.containsPoint(x, y, w, h, lx1, ly1, false) ;
            x1 = p1Inside ? lx1 : lx2 ;
            y1 = p1Inside ? ly1 : ly2 ;
            x2 = isectPoints[0].x ;
            y2 = isectPoints[0].y ;
        } else {
            x1 = isectPoints[0].x ;
            y1 = isectPoints[0].y ;
            x2 = isectPoints[1].x ;
            y2 = isectPoints[1].y ;
        }

        double dist = pointDistance(x1, y1, x2, y2);
        double distScore = dist / refLength ;
        double distToCenter = DistanceCalculator.segmentPointDistance(x1, x2, y1, y2, cx, cy) ;
        double centerScore = 1 -  (distToCenter / refDistance);

        // weighted combination of the distance to the center and the clipped length
        return(CENTER_WEIGHT * centerScore + LENGTH_WEIGHT * distScore) / (CENTER_WEIGHT + LENGTH_WEIGHT);
    }

    private static double pointDistance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the points of intersection of the given line segment and rectangle given as polygon coordinates.
     * A corner of the polygon that lies on the segment is part of the result too.
     * At most two points are returned.
     * @param p the corners of a rectangle as x/y pairs in order
     * @param x1 x coordinate of the first segment end
     * @param y1 y coordinate of the first segment end
     * @param x2 x coordinate of the second segment end
     * @param y2 y coordinate of the second segment end
     * @return The list of intersection points or null if none exists.
     */
    private static Point[] segmentRectIntersections(double[] p, double x1, double y1, double x2, double y2) {
        // Walks the four edges, corner i to corner i+1 with wraparound, and stops at two points,
        // since a straight segment meets a convex rectangle border at most twice.
        CoordinateList result = new CoordinateList() ;
        // Half the side of a small square around each corner, used to detect a segment passing
        // through that corner.
        double epsilon = 0.01 ;
        for(int i = 0 ; i < p.length - 1 ; i += 2) {
            double bx1 = p[i];
            double by1 = p[i+1];
            double bx2 = p[(i+2)%p.length];
            double by2 = p[(i+3)%p.length];
            Point isect = segmentIntersection(bx1,by1,bx2,by2,x1,y1,x2,y2);
            // segmentIntersection rejects crossings at an edge end; when none is found, the edge's
            // start corner is added if the segment passes within 0.01 of it. Each corner starts
            // exactly one edge, so each is tested once.
            if(isect != null) {
                result.add(isect);
            } else if(Bend.segmentIntersectsRect(bx1 - epsilon, by1 - epsilon, bx1 - epsilon + 2*epsilon, by1-epsilon+2*epsilon, x1, y1, x2, y2)) {
                // the corner lies on the segment
                result.add(new Point(bx1,by1));
            }
            if(result.size() == 2) {
                break ;
            }
        }
        if(result.isEmpty()) {
            return null ;
        } else {
            Point[] pointsAsArray = new Point[result.size()] ;
            int i = 0 ;
            for (CoordinateIterator coords = result.cursor(); coords.ok(); coords.next()) {
                pointsAsArray[i++] = (Point) coords.current() ;
            }
            return pointsAsArray;
        }

    }

    /**
     * Calculates the intersection point of the two given segments, or null if they don't intersect.
     */
    private static Point segmentIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // Edges whose x extent is below TOLERANCE count as vertical, since slope-intercept form
        // cannot describe them.
        boolean e1VclLine = Math.abs(x1 - x2) < TOLERANCE ;
        boolean e2VclLine = Math.abs(x3 - x4) < TOLERANCE ;
        double x1and2, y1and2, x2and2, y2and2;
        // After the swap edge 1 is vertical. If both were vertical, edge 2 is vertical too and the
        // x-range test below rejects it, so parallel vertical edges give null.
        if(e2VclLine) {
            // swap the edges so that edge 1 is the vertical one
            x1and2 = x1 ;
            x1 = x3;
            x3 = x1and2;
            y1and2 = y1;
            y1 = y3;
            y3 = y1and2 ;

            x2and2 = x2;
            x2 = x4;
            x4 = x2and2 ;
            y2and2 = y2;
            y2 = y4 ;
            y4 = y2and2 ;
        }
        if(e2VclLine || e1VclLine) {
            // test if vertical intercept and check range of other segment
            if(!isStrictlyBetween(x3, x4, x1)) {
                return null ;
            } else {
                // otherwise we use the slope-intercept of the other edge
                double edge2Slope = slope(x3, y3, x4, y4);
                // make sure not to process (almost) vertical edges
                if(Double.isInfinite(edge2Slope) || Double.isNaN(edge2Slope)) {
                    return null;
                } else {
                    // The crossing lies at edge 1's x with y taken from edge 2's line; it must
                    // fall strictly inside edge 1's y range.
                    double edgeIntercept = yIntercept(x3, y3, x4, y4, edge2Slope);
                    if(Double.isInfinite(edgeIntercept) || Double.isNaN(edgeIntercept)) {
                        return null;
                    } else {
                        double ix = x1;
                        double iy = edgeIntercept + edge2Slope * ix;
                        // otherwise check for location relative to other edge
                        if (!isInOpenInterval(y1, y2, iy)) {
                            return null;
                        } else {
                            return new Point(ix, iy);
                        }
                    }
                }
            }
        }

        // Neither edge is vertical; equal slopes mean parallel or collinear lines, which yield
        // null even when they overlap.
        double edge1Slope = slope(x1, y1, x2, y2);
        double edge2Slope = slope(x3, y3, x4, y4);
        if(edge1Slope != edge2Slope) {
            double edge1Intercept = yIntercept(x1, y1, x2, y2, edge1Slope);
            double edge2Intercept = yIntercept(x3, y3, x4, y4, edge2Slope);
            // Solves m1*x + b1 = m2*x + b2. Example: (0,0)-(2,2) and (0,2)-(2,0) have m1 = 1, b1 =
            // 0, m2 = -1, b2 = 2, so ix = 1 and iy = 1, strictly inside both x ranges.
            double ix = (edge2Intercept - edge1Intercept) / (edge1Slope - edge2Slope);
            double iy = edge1Slope * ix + edge1Intercept;
            // Only x ranges are checked, since a point on both lines within both x ranges lies on
            // both segments.
            if(isStrictlyBetween(x1, x2, ix) && isStrictlyBetween(x3, x4, ix)) {
                return new Point(ix, iy);
            }
        }
        // parallel line or outside segments
        return null;
    }

    // epsilon comparison
    private static boolean isStrictlyBetween(double bound1, double bound2, double value) {
        // Open interval shrunk by TOLERANCE at both ends, whatever the bound order. Equal bounds
        // never contain a value, and values within TOLERANCE of an end are excluded.
        if(bound1 < bound2) {
            return value > bound1 + TOLERANCE && value < bound2 - TOLERANCE;
        } else {
            return value > bound2 + TOLERANCE && value < bound1 - TOLERANCE;
        }
    }

    // epsilon comparison
    private static boolean isInOpenInterval(double bound1, double bound2, double value) {
        // Same test as isStrictlyBetween, applied to y values.
        if(bound1 < bound2) {
            return value > bound1 + TOLERANCE && value < bound2 - TOLERANCE;
        } else {
            return value > bound2 + TOLERANCE && value < bound1 - TOLERANCE;
        }
    }

    private static double slope(double x1, double y1, double x2, double y2) {
        // A vertical segment gets the largest finite slope, signed by its direction; a segment
        // whose two points are equal gets -MAX_VALUE.
        if(x1 == x2) {
            return y1 < y2 ? Double.MAX_VALUE : -Double.MAX_VALUE ;
        } else {
            return (y2 - y1) / (x2 - x1);
        }
    }

    private static double yIntercept(double x1, double y1, double x2, double y2, double slope) {
        // NaN marks a vertical segment; segmentIntersection checks for it and returns null.
        if(x1 == x2) {
            return Double.NaN ;
        } else {
            return y1 - x1 * slope ;
        }
    }

    /**
     * Mutable holder used for scratchBounds; its fields are written in place and the object is
     * never replaced.
     */
    private static final class Bounds {
        double left,top,width,height ;
        public Bounds(double left, double top, double width, double height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }
}
