/*
 * Lays out a star-shaped graph. The only node of degree above 1 becomes the center; if there is
 * none, the largest leaf does. The center is placed at the origin, and the remaining nodes are
 * sorted largest first. Nodes are then laid out ring by ring with RuntimeFlags, each ring's
 * minimum radius derived from the previous ring's computed radius and the node sizes. Bounds are
 * recomputed at the end.
 */
package com.syvoto.layout.force;

import com.syvoto.circular.RuntimeFlags;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.LayoutOptions;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortConstraint;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;

import java.util.Comparator;

public class RadialLayout implements LayoutHost {
    private double minDistance = 5.0d;
    private double padding = 5.0d;

    public double getMinDistance() {
        return this.minDistance;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public double getPadding() {
        return this.padding;
    }

    public void setPadding(double padding) {
        this.padding = padding;
    }

    /**
     * Returns the node's diagonal, so a 30×40 node gives 50.
     */
    private static double nodeDistance(GraphData graph, Node n) {
        PortConstraint size = graph.getSize(n);
        double w = size.getWidth();
        double h = size.getHeight();
        return Math.sqrt((w * w) + (h * h));
    }

    @Override
    public void visitGraph(GraphData graph) {
        NodeStack outer = new NodeStack();
        Node center = null;
        NodeCursor cursor = graph.nodes();
        while (true) {
            if (!cursor.ok()) {
                break;
            }
            Node node = cursor.node();
            if (node.degree() > 1) {
                // A second node of degree above 1 means the graph is not a star, which is
                // rejected.
                if (center != null) {
                    throw new IllegalStateException("Not a star structure");
                }
                center = node;
            } else {
                outer.add(node);
            }
            cursor.next();
        }
        // Sorting largest first lets firstNode always give the biggest remaining node, which sets
        // the spacing for the next ring.
        outer.sort(new DistanceComparator(graph));
        if (center == null) {
            center = outer.pollNode();
        }
        graph.setCenterXY(center, 0.0d, 0.0d);
        // The floor of 5 applies even when minDistance is set lower.
        double minDist = Math.max(5.0d, this.minDistance);
        double preferredNodeDistance = minDist;
        RuntimeFlags flags = new RuntimeFlags();
        flags.setComponentStageEnabled(false);
        flags.setRadiusAutomatic(true);
        flags.setMinimumNodeDistance((int) minDist);
        ElementBuffer elements = new ElementBuffer(graph);
        double centerNodeDistance = nodeDistance(graph, center);
        double ringNodeDistance = nodeDistance(graph, outer.firstNode());
        // Example: a center diagonal of 50 and a ring diagonal of 30 give 40. With spacing and
        // padding of 5, minRadius is 45, and nmin is floor(2π·45/35) = 8, which is above the
        // minimum of 5.
        double maxElementRadius = (centerNodeDistance + ringNodeDistance) * 0.5d;
        double minRadius = Math.max(maxElementRadius + preferredNodeDistance, maxElementRadius + this.padding);
        int nmin = Math.max(5, (int) Math.floor((6.283185307179586d * minRadius) / (ringNodeDistance + preferredNodeDistance)));
        elements.add(graph.nodes());
        // Nodes are placed ring by ring, each ring holding as many nodes as fit on its circumference.
        while (true) {
            if (!outer.isEmpty()) {
                NodeStack subOuter = takeBatch(outer, nmin);
                // Each batch is added, laid out with the current minimum radius, then committed
                // before the next radius is taken from getComputedRadius.
                for (NodeCursor nc = subOuter.cursor(); nc.ok(); nc.next()) {
                    elements.remove(nc.node());
                }
                flags.setMinimumRadius(minRadius);
                flags.visitGraph(graph);
                elements.add(subOuter);
                if (outer.isEmpty()) {
                    break;
                }
                double nextRingNodeDistance = nodeDistance(graph, outer.firstNode());
                // The next ring clears the previous one by the spacing plus the average of the two
                // rings' diagonals.
                minRadius = flags.getComputedRadius() + preferredNodeDistance + (nextRingNodeDistance + ringNodeDistance) * 0.5d;
                nmin = (int) Math.floor((6.283185307179586d * minRadius) / (nextRingNodeDistance + preferredNodeDistance));
                ringNodeDistance = nextRingNodeDistance;
            } else {
                break;
            }
        }
        elements.flush();
        BoundsCalculator.update(graph, true);
        // The counter only advances when tracing is enabled.
        if (LayoutOptions.traceLevel != 0) {
            Constants.counter++;
        }
    }

    private NodeStack takeBatch(NodeStack outer, int nmin) {
        NodeStack result = new NodeStack();
        // If fewer than 5 nodes would remain, they join this batch. With 12 nodes and nmin 8, all
        // 12 go into one ring.
        int n1 = Math.min(nmin, outer.size());
        int remaining = outer.size() - n1;
        // Avoid leaving a tiny last ring.
        if (remaining < 5) {
            n1 += remaining;
        }
        for (int i = 0; i < n1; i++) {
            result.add(outer.pollNode());
        }
        return result;
    }

    public boolean canLayout(GraphData graph) {
        return true;
    }

    private static class DistanceComparator implements Comparator<Object> {
        private final GraphData graph;

        public DistanceComparator(GraphData graph) {
            this.graph = graph;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            Node v1 = (Node) obj1;
            Node v2 = (Node) obj2;
            PortConstraint d1 = this.graph.getSize(v1);
            PortConstraint d2 = this.graph.getSize(v2);
            // This compares squared diagonals. Larger nodes sort first, and equal sizes fall back
            // to ascending id, which keeps the order deterministic.
            double d = (d1.getHeight() * d1.getHeight()) + (d1.getWidth() * d1.getWidth()) - ((d2.getHeight() * d2.getHeight()) + (d2.getWidth() * d2.getWidth()));
            if (d > 0.0d) {
                return -1;
            }
            if (d < 0.0d) {
                return 1;
            }
            return IntMath.compareInts(v1.index(), v2.index());
        }
    }
}
