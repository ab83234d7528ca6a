/*
 * Breadth-first layering: the start nodes form layer 0, and every other node goes to the layer
 * one above the first layer from which an edge reaches it, so its layer is its distance in edges
 * from the nearest start node.
 */
package com.syvoto.graph.algo;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Layering
{
    private Layering()
    {
    }

    /**
     * Computes the layers.
     * @param graph the input graph
     * @param startNodes the nodes of layer 0
     * @param directed <code>true</code> if edges may only be followed along their direction
     * @param layerMap receives the layer of every node of the graph, -1 for nodes in no layer
     * @param maxLayers the largest number of layers to compute, 0 or less for no limit
     * @return the nodes of each layer, indexed by layer
     */
    public static NodeStack[] computeLayers(final NodeComparator graph,
        final NodeStack startNodes, final boolean directed, final DataMap layerMap,
        final int maxLayers)
    {
        final int[] layer = new int[graph.nodeCount()];
        Arrays.fill(layer, -1);
        final List<NodeStack> layers = new ArrayList<NodeStack>();
        NodeStack current = new NodeStack();
        for (NodeCursor nc = startNodes.cursor(); nc.ok(); nc.next()) {
            reach(nc.node(), 0, layer, current);
        }
        while (!current.isEmpty() && (maxLayers <= 0 || layers.size() < maxLayers)) {
            final int next = layers.size() + 1;
            layers.add(current);
            final NodeStack following = new NodeStack();
            for (NodeCursor nc = current.cursor(); nc.ok(); nc.next()) {
                final Node node = nc.node();
                for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                    reach(edge.target(), next, layer, following);
                }
                if (!directed) {
                    for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                        reach(edge.source(), next, layer, following);
                    }
                }
            }
            current = following;
        }
        // nodes found beyond the last computed layer belong to no layer
        for (NodeCursor nc = current.cursor(); nc.ok(); nc.next()) {
            layer[nc.node().index()] = -1;
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node node = nc.node();
            layerMap.setInt(node, layer[node.index()]);
        }
        return layers.toArray(new NodeStack[layers.size()]);
    }

    private static void reach(final Node node, final int value, final int[] layer,
        final NodeStack nodes)
    {
        if (layer[node.index()] < 0) {
            layer[node.index()] = value;
            nodes.add(node);
        }
    }
}
