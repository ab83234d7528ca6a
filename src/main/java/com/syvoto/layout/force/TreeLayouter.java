/*
 * Radial tree layout of each connected part of a graph: a breadth-first tree from the node of
 * highest degree, each node's children placed on the next ring within the node's share of the
 * angle range, shares in proportion to the number of leaves below.
 */
package com.syvoto.layout.force;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out each connected part of the graph as a radial tree. layout goes over the nodes and
 * builds a tree only from the node isRoot accepts for that part. From it, layout builds a
 * breadth-first tree, counts the leaves bottom-up and derives one ring spacing. place then puts
 * the children on rings. The children map is shared by all parts and marks nodes already placed.
 * Every part's root is set to (0,0).
 */
class TreeLayouter {
    private double angleRange = 360;
    private double minimalDistance = 20;

    TreeLayouter() {
    }

    double getAngleRange() {
        return angleRange;
    }

    /** The range, in degrees, the children of the root spread over. */
    void setAngleRange(double angleRange) {
        this.angleRange = angleRange;
    }

    void setMinimalDistance(double minimalDistance) {
        this.minimalDistance = minimalDistance;
    }

    void layout(GraphData graph) {
        Map<Node, List<Node>> children = new HashMap<>();
        Map<Node, Integer> leaves = new HashMap<>();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node root = nc.node();
            // A node claimed by an earlier tree is skipped. isRoot rejects a node unless it has
            // the highest degree in its unclaimed part, so each part gets its tree when the loop
            // reaches that node.
            if (children.containsKey(root) || !isRoot(graph, root, children)) {
                continue;
            }
            List<Node> order = new ArrayList<>();
            children.put(root, new ArrayList<Node>());
            order.add(root);
            // order grows while it is walked, so it ends in breadth-first order; the first node to
            // reach w becomes its parent.
            for (int i = 0; i < order.size(); i++) {
                Node v = order.get(i);
                for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                    Edge e = ec.edge();
                    Node w = e.opposite(v);
                    if (!children.containsKey(w)) {
                        children.put(w, new ArrayList<Node>());
                        children.get(v).add(w);
                        order.add(w);
                    }
                }
            }
            // Reverse breadth-first order sees children before parents. A leaf counts as 1 through
            // max(1, 0); children with 1 and 3 leaves give their parent 4.
            for (int i = order.size() - 1; i >= 0; i--) {
                Node v = order.get(i);
                int sum = 0;
                for (Node w : children.get(v)) {
                    sum += leaves.get(w);
                }
                leaves.put(v, Math.max(1, sum));
            }
            // The ring spacing is the largest node diagonal in the part plus minimalDistance; 30
            // by 40 nodes with the default give 50 + 20 = 70 per level.
            double ring = 0;
            for (Node v : order) {
                ring = Math.max(ring, diagonal(graph, v));
            }
            ring += minimalDistance;
            graph.setCenterXY(root, 0, 0);
            // angleRange is in degrees and is converted to radians here; the root's children sit
            // on level 1.
            place(graph, root, 0, Math.toRadians(angleRange), 1, ring, children, leaves);
        }
    }

    /** The unvisited node of highest degree in the part of start is its root. */
    private static boolean isRoot(GraphData graph, Node start, Map<Node, List<Node>> visited) {
        List<Node> part = new ArrayList<>();
        Map<Node, Boolean> seen = new HashMap<>();
        part.add(start);
        seen.put(start, Boolean.TRUE);
        Node best = start;
        for (int i = 0; i < part.size(); i++) {
            Node v = part.get(i);
            if (v.degree() > best.degree()) {
                best = v;
            }
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Node w = ec.edge().opposite(v);
                if (!seen.containsKey(w) && !visited.containsKey(w)) {
                    seen.put(w, Boolean.TRUE);
                    part.add(w);
                }
            }
        }
        // On equal degree start is kept, because best changes only on a strictly higher degree.
        return best == start;
    }

    private static double diagonal(GraphData graph, Node v) {
        double w = graph.getWidth(v);
        double h = graph.getHeight(v);
        return Math.sqrt(w * w + h * h);
    }

    /**
     * Each child gets a slice of range in proportion to its leaves, sits at the middle of that
     * slice at radius ring * level, and passes the slice on to its own children. For example, with
     * range 2π and total 4, a child with 1 leaf gets π/2 and is placed at angle π/4.
     */
    private void place(GraphData graph, Node v, double from, double range, int level, double ring,
            Map<Node, List<Node>> children, Map<Node, Integer> leaves) {
        List<Node> list = children.get(v);
        if (list.isEmpty()) {
            return;
        }
        double total = leaves.get(v);
        double angle = from;
        for (Node w : list) {
            double share = range * leaves.get(w) / total;
            double a = angle + share / 2;
            graph.setCenterXY(w, Math.cos(a) * ring * level, Math.sin(a) * ring * level);
            place(graph, w, angle, share, level + 1, ring, children, leaves);
            angle += share;
        }
    }
}
