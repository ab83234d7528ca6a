/*
 * Marks the nodes that can be reached from a start node, using only the edges not excluded.
 */
package com.syvoto.graph.algo;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;

public final class Reachability
{
    private Reachability()
    {
    }

    /**
     * Sets reached[v.index()] for every node v reachable from start, start included.
     * @param graph the input graph
     * @param start the node the search starts at
     * @param directed <code>true</code> if edges may only be followed along their direction
     * @param excluded edges whose entry is <code>true</code> are not followed, indexed by edge
     *  index; may be <code>null</code>
     * @param reached receives the marks, indexed by node index
     */
    public static void findReachable(final NodeComparator graph,
        final Node start, final boolean directed, final boolean[] excluded,
        final boolean[] reached)
    {
        final Node[] stack = new Node[graph.nodeCount()];
        int size = 0;
        reached[start.index()] = true;
        stack[size++] = start;
        while (size > 0) {
            final Node node = stack[--size];
            for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                final Node next = edge.target();
                if (!reached[next.index()] && (excluded == null || !excluded[edge.index()])) {
                    reached[next.index()] = true;
                    stack[size++] = next;
                }
            }
            if (directed) {
                continue;
            }
            for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                final Node next = edge.source();
                if (!reached[next.index()] && (excluded == null || !excluded[edge.index()])) {
                    reached[next.index()] = true;
                    stack[size++] = next;
                }
            }
        }
    }
}
