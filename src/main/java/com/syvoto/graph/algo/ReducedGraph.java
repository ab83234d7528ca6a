/*
 * A working copy of a graph without its self-loops, which no path between two distinct nodes
 * uses. Algorithms may change the copy freely; mapNode and mapEdges translate between the nodes
 * of the input graph and the copy, and between paths of the copy and edges of the input graph.
 */
package com.syvoto.graph.algo;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;

import java.util.HashMap;
import java.util.Map;

public class ReducedGraph extends NodeComparator
{
    /** the copy of each input node, indexed by the input node's index */
    private final Node[] copies;
    /** the input edge of each copied edge */
    private final Map<Edge, Edge> originals;

    public ReducedGraph(final NodeComparator graph)
    {
        copies = new Node[graph.nodeCount()];
        originals = new HashMap<Edge, Edge>();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            copies[nc.node().index()] = createNode();
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge edge = ec.edge();
            if (!edge.isSelfLoop()) {
                originals.put(createEdge(mapNode(edge.source()), mapNode(edge.target())), edge);
            }
        }
    }

    /**
     * Returns the copy of a node of the input graph.
     */
    public Node mapNode(final Node node)
    {
        return copies[node.index()];
    }

    /**
     * Returns the input edges of the given copied edges, in the same order.
     */
    public EdgeList mapEdges(final EdgeList edges)
    {
        final EdgeList result = new EdgeList();
        for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
            result.add(originals.get(ec.edge()));
        }
        return result;
    }

    /**
     * Stores, for every copied edge of the cursor, the cost its input edge has in costs.
     */
    public void reduceCosts(final EdgeCursor edges, final EdgeMap2 costs,
        final EdgeMap reducedCosts)
    {
        for (; edges.ok(); edges.next()) {
            final Edge edge = edges.edge();
            reducedCosts.setDouble(edge, costs.asDouble(originals.get(edge)));
        }
    }
}
