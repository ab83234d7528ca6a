/*
 * Finds one path between two nodes by breadth-first search, so the path found has the fewest
 * edges. allowedParts, when not null, tells for each edge whether the search may use it. mode
 * gives the direction in which edges are followed: 0 along their direction, 1 against it, any
 * other value both ways. The path is the list of its edges in order from source to target; it
 * is empty when target cannot be reached or equals source.
 */
package com.syvoto.graph.algo;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.RingBuffer;

public class PathSearch
{
    public PathSearch()
    {
    }

    /**
     * Returns the edges of a path from source to target.
     */
    public CoordinateList collect(final NodeComparator graph,
        final EdgeMap2 allowedParts, final Node source, final Node target,
        final int mode)
    {
        final CoordinateList path = new EdgeList();
        if (source == target) {
            return path;
        }
        final Edge[] parents = new Edge[graph.nodeCount()];
        final RingBuffer queue = new RingBuffer(graph.nodeCount() + 1);
        final boolean[] reached = new boolean[graph.nodeCount()];
        reached[source.index()] = true;
        queue.add(source);
        while (!queue.isEmpty() && !reached[target.index()]) {
            final Node node = (Node)queue.removeFirst();
            if (mode != 1) {
                for (Edge edge = node.firstOutEdge(); edge != null;
                    edge = edge.nextOutEdge())
                {
                    reach(edge, edge.target(), allowedParts, parents, reached, queue);
                }
            }
            if (mode != 0) {
                for (Edge edge = node.firstInEdge(); edge != null;
                    edge = edge.nextInEdge())
                {
                    reach(edge, edge.source(), allowedParts, parents, reached, queue);
                }
            }
        }
        if (reached[target.index()]) {
            // walk back from target, so pushing to the front gives source-to-target order
            for (Node v = target; v != source; ) {
                final Edge edge = parents[v.index()];
                path.push(edge);
                v = edge.opposite(v);
            }
        }
        return path;
    }

    /**
     * Returns an iterator over the edges of a path from source to target.
     */
    public CoordinateIterator iterate(final NodeComparator graph,
        final EdgeMap2 allowedParts, final Node source, final Node target,
        final int mode)
    {
        return collect(graph,allowedParts,source,target,mode).cursor();
    }

    private static void reach(final Edge edge, final Node node,
        final EdgeMap2 allowedParts, final Edge[] parents,
        final boolean[] reached, final RingBuffer queue)
    {
        final int index = node.index();
        if (!reached[index] && (allowedParts == null || allowedParts.asBoolean(edge))) {
            reached[index] = true;
            parents[index] = edge;
            queue.add(node);
        }
    }
}
