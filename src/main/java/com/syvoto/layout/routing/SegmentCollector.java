/*
 * Builds a sorted set of candidate segments for placing the nodes of lm around sourceNodes. For
 * every pair of an lm node and a source node it derives a y offset and an x offset. It shifts the
 * center of the lm bounds by each offset once and keeps the constant-y and constant-x segments
 * whose position falls inside bounds. Each segment spans the source bounds widened on both sides
 * and carries an integer distance to anchor.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;
import com.syvoto.geom.NodeStack;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;

import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

class SegmentCollector {

    /**
     * Collects the horizontal and vertical candidate segments for the nodes of <code>lm</code>
     * relative to the nodes in <code>sourceNodes</code>.
     */
    public static final SortedSet collectSegments(GraphData gd,
                                                  NodeStack sourceNodes,
                                                  S lm,
                                                  H._A bounds,
                                                  Point anchor,
                                                  boolean intoSegment,
                                                  double d) {
        int flag = Constants.MODE;
        SortedSet ret = new TreeSet(W._G.BY_DISTANCE);

        Rectangle llbounds = BoundsCalculator.calculateBounds(gd, lm.getNodes().cursor());

        Rectangle sbounds = BoundsCalculator.calculateBounds(gd, sourceNodes.cursor());

        HashSet existingVSegments = new HashSet();
        HashSet existingHSegments = new HashSet();

        // The span is the source bounds widened by the node count times a size of the lm bounds,
        // plus d; for example getMinX()=10, nodeCount()=2, getWidth()=5 and d=3 give minx=-3.
        double minx = sbounds.getMinX() - gd.nodeCount() * llbounds.getWidth() - d;

        double maxx = sbounds.getMaxX() + gd.nodeCount() * llbounds.getWidth() + d;

        double miny = sbounds.getMinY() - gd.nodeCount() * llbounds.getHeight() - d;
        double maxy = sbounds.getMaxY() + gd.nodeCount() * llbounds.getHeight() + d;

        boolean verticalSgtAdded = false;
        outer:
        for (NodeCursor nc = lm.getNodes().cursor(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if (flag != 0) {
                return ret;
            }

            // store all y offsets of the center of the label
            // candidate to the anchor point
            for (NodeCursor nc2 = sourceNodes.cursor(); nc2.ok(); nc2.next()) {
                Node comp = nc2.node();

                double yOffset = gd.getCenterY(comp) - gd.getCenterY(node);
                // Offsets are kept as boxed doubles, so each distinct offset yields at most one
                // segment, carrying the distance of the first source node that produced it.
                boolean added = existingHSegments.add(yOffset);
                if (flag != 0) {
                    if (added) {
                        return ret;
                    }
                    break outer;
                }
                if (added) {
                    // Example: comp at y 50 and node at y 30 give yOffset=20; with llbounds centred
                    // at 100 the segment lies at 120 and is kept when bounds spans y 100 to 140.
                    double yc = llbounds.getCenterY() + yOffset;

                    // then the segment position is inside our range of interest
                    if (yc >= bounds.getY() && yc <= bounds.getY() + bounds.getHeight()) {
                        verticalSgtAdded = true;
                        int distToAnchor;
                        // With intoSegment the distance is only the gap between the centre y of
                        // comp and anchor.getY(); the int cast truncates, so 12.7 becomes 12.
                        if (intoSegment) {
                            distToAnchor = (int) Math.abs(gd.getCenterY(comp) - anchor.getY());
                            if (flag != 0) {
                                distToAnchor = (int) Point.distance(gd.getCenter(comp), anchor);
                            }
                        } else {
                            distToAnchor = (int) Point.distance(gd.getCenter(comp), anchor);
                        }
                        ret.add(new W._G(new Point(minx, yc), new Point(maxx, yc), distToAnchor));
                    }
                }

                // store all x offsets of the label candidate center to the anchor point
                double xOffset = gd.getCenterX(comp) - gd.getCenterX(node);
                if (existingVSegments.add(xOffset)) {
                    double xc = llbounds.getCenterX() + xOffset;

                    if (xc >= bounds.getX() && xc <= bounds.getX() + bounds.getWidth()) {
                        int distToAnchor =
                                (int) Point.distance(gd.getCenter(comp), anchor);
                        ret.add(new W._G(new Point(xc, miny), new Point(xc, maxy), distToAnchor));
                    }
                }

                if (flag != 0) break;
            }

            if (flag != 0) break;
        }

        // The flag only tracks constant-y segments, so this fallback also runs when constant-x
        // segments were added.
        if (!verticalSgtAdded && intoSegment) {
            // no segment in range was found: add one through the anchor position of the bounds
            double corridorPos = bounds.getAnchor().getY();
            int distToAnchor = (int) Math.abs(corridorPos - anchor.getY());
            ret.add(new W._G(new Point(minx, corridorPos), new Point(maxx, corridorPos), distToAnchor));
        }

        return ret;
    }

}
