/*
 * Builds a sorted set of candidate segments for placing the nodes of lm around sourceNodes. For
 * every pair of an lm node and a source node it derives a y offset and an x offset. It shifts the
 * center of the lm bounds by each offset once and keeps the constant-y and constant-x segments
 * whose position falls inside bounds. Each segment spans the source bounds widened on both sides
 * and carries an integer distance to anchor.
 */
package com.syvoto.layout.routing;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.NB;
import com.syvoto.A.B.PB;
import com.syvoto.A.B.YA;
import com.syvoto.A.C.Y;
import com.syvoto.A.C.xA;

import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

class SegmentCollector {

    /**
     * Collects the horizontal and vertical candidate segments for the nodes of <code>lm</code>
     * relative to the nodes in <code>sourceNodes</code>.
     */
    public static final SortedSet collectSegments(xA gd,
                                                  YA sourceNodes,
                                                  S lm,
                                                  H._A bounds,
                                                  NB anchor,
                                                  boolean intoSegment,
                                                  double d) {
        int flag = Constants.MODE;
        SortedSet ret = new TreeSet(W._G.ď);

        PB llbounds = Y.A(gd, lm.E().Z());

        PB sbounds = Y.A(gd, sourceNodes.Z());

        HashSet existingVSegments = new HashSet();
        HashSet existingHSegments = new HashSet();

        // The span is the source bounds widened by gd.E() times a size of the lm bounds, plus d;
        // for example G()=10, E()=2, I()=5 and d=3 give minx=-3.
        double minx = sbounds.G() - gd.E() * llbounds.I() - d;

        double maxx = sbounds.J() + gd.E() * llbounds.I() + d;

        double miny = sbounds.N() - gd.E() * llbounds.F() - d;
        double maxy = sbounds.P() + gd.E() * llbounds.F() + d;

        boolean verticalSgtAdded = false;
        outer:
        for (JB nc = lm.E().Z(); nc.C(); nc.B()) {
            $B node = nc.L();
            if (flag != 0) {
                return ret;
            }

            // store all y offsets of the center of the label
            // candidate to the anchor point
            for (JB nc2 = sourceNodes.Z(); nc2.C(); nc2.B()) {
                $B comp = nc2.L();

                double yOffset = gd.P(comp) - gd.P(node);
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
                    // Example: P(comp)=50 and P(node)=30 give yOffset=20; with Q()=100 the segment
                    // lies at 120 and is kept when R()=100 and O()=40.
                    double yc = llbounds.Q() + yOffset;

                    // then the segment position is inside our range of interest
                    if (yc >= bounds.R() && yc <= bounds.R() + bounds.O()) {
                        verticalSgtAdded = true;
                        int distToAnchor;
                        // With intoSegment the distance is only the gap between gd.P(comp) and
                        // anchor.B(); the int cast truncates, so 12.7 becomes 12.
                        if (intoSegment) {
                            distToAnchor = (int) Math.abs(gd.P(comp) - anchor.B());
                            if (flag != 0) {
                                distToAnchor = (int) NB.A(gd.M(comp), anchor);
                            }
                        } else {
                            distToAnchor = (int) NB.A(gd.M(comp), anchor);
                        }
                        ret.add(new W._G(new NB(minx, yc), new NB(maxx, yc), distToAnchor));
                    }
                }

                // store all x offsets of the label candidate center to the anchor point
                double xOffset = gd.U(comp) - gd.U(node);
                if (existingVSegments.add(xOffset)) {
                    double xc = llbounds.M() + xOffset;

                    if (xc >= bounds.P() && xc <= bounds.P() + bounds.N()) {
                        int distToAnchor =
                                (int) NB.A(gd.M(comp), anchor);
                        ret.add(new W._G(new NB(xc, miny), new NB(xc, maxy), distToAnchor));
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
            double corridorPos = bounds.S().B();
            int distToAnchor = (int) Math.abs(corridorPos - anchor.B());
            ret.add(new W._G(new NB(minx, corridorPos), new NB(maxx, corridorPos), distToAnchor));
        }

        return ret;
    }

}
