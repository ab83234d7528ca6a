/*
 * Layers a graph by breadth-first distance from a set of start nodes: those marked in the
 * CORE_NODES_DP_KEY provider, or, when none are marked, a default set built per component.
 * BreadthFirst.breadthFirst writes each node's layer into nodeIndexMap and returns the layer
 * contents, whose length is the layer count. Every edge whose source lies in a later layer than
 * its target is then recorded in reversedEdges and removed from the graph, so no remaining edge
 * leads to an earlier layer.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.BreadthFirst;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.GraphData;

/**
 * A layerer that places the specified core nodes, or else a set of start nodes of each
 * component, into layer 0 and assigns the other nodes by a breadth first search from them.
 */
public class CoreNodeLayerer implements LayerCounter, StageLayouter {

    /**
     * The dp key used to specify that a node is part of the core or not.
     */
    public static final TypedKey<Boolean> CORE_NODES_DP_KEY = new TypedKey<Boolean>(
        CoreNodeLayerer.class, "CoreNodesDpKey");

    /**
     * {@inheritDoc}
     */
    @Override
    public int countLayers(final GraphData graphData, final DataMap nodeIndexMap,
            final EdgeList reversedEdges) {

        final boolean TERMINATE = LayoutFlags.FLAG;

        if (graphData.isEmpty())
            return 0;
        // process the core nodes
        final EdgeMap2 core =
                graphData.getDataProvider(CoreNodeLayerer.CORE_NODES_DP_KEY);

        // Start nodes for the search, filled either from the marked core or from the default core.
        final NodeStack layer0 = new NodeStack();
        boolean useDefaultCore;
        collectCore:
        {
            if (core != null) {
                for (final NodeCursor nc = graphData.nodes(); nc.ok(); nc.next()) {
                    final boolean isCore = core.asBoolean(nc.node());
                    if (TERMINATE) {
                        useDefaultCore = isCore;
                        break collectCore;
                    }
                    if (isCore) {
                        layer0.add(nc.node());
                    }
                }
            }
            // A missing provider and one that marks no node both fall back to the default core.
            useDefaultCore = layer0.isEmpty();
        }

        NodeStack[] layerContents;
        assignLayers:
        {
            if (useDefaultCore) {
                // default core: the nodes of in-degree 0 of each component, else its first node
                final NodeStack[] stacks = nodeStacksOf(graphData);

                for (int i = 0; i < stacks.length; ++i) {
                    if (TERMINATE) {
                        layerContents = stacks;
                        break assignLayers;
                    }
                    final NodeStack comp = stacks[i];
                    boolean found = false;
                    for (final NodeCursor n = comp.cursor(); n.ok(); n.next()) {
                        // Every node of in-degree 0 in a component becomes a start node; a component
                        // without one contributes its first node instead, so the search reaches
                        // every component.
                        if (n.node().inDegree() == 0) {
                            layer0.add(n.node());
                            found = true;
                        }
                    }
                    if (!found) {
                        layer0.add(comp.firstNode());
                    }
                }
            }

            layerContents = BreadthFirst.breadthFirst(graphData, layer0, nodeIndexMap);
        }

        // Cleared first, so the list holds only edges removed by this call.
        reversedEdges.clear();
        // reverse the edges that point upwards
        for (final EdgeCursor ec = graphData.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final int sourceLayer = nodeIndexMap.getInt(e.source());
            if (TERMINATE) {
                return sourceLayer;
            }
            // edge has to point downwards
            if (sourceLayer > nodeIndexMap.getInt(e.target())) {
                // The edge is taken out of the graph but stays reachable through reversedEdges;
                // edges between nodes of the same layer are kept.
                reversedEdges.add(e);
                graphData.removeEdge(e);
            }
        }

        // One layer per breadth-first level, numbered from 0.
        return layerContents.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void route(
        final GraphData data, 
        final LayoutContext context,
        final LayerContext ordering
    ) {
        // Routing goes through a fresh RoutingStage built around this layerer.
        new RoutingStage(this).route(data, context, ordering);
    }

    /**
     * The nodes of each connected part (edges taken undirected), one stack per part in the
     * numbering of PortCounter.count.
     */
    private static NodeStack[] nodeStacksOf(final GraphData graph) {
        final DataMap parts = graph.createNodeMap();
        final NodeStack[] stacks = new NodeStack[PortCounter.count(graph, parts)];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = new NodeStack();
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            stacks[parts.asInt(nc.node())].add(nc.node());
        }
        graph.disposeNodeMap(parts);
        return stacks;
    }
}
