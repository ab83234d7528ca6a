/*
 * Assigns layers from integer layer ids supplied through LAYER_ID_DP_KEY, compacting them so that
 * the ids actually used become consecutive layers from 0. countLayers requires the provider and
 * delegates to assignLayerIndices, which sorts the nodes by id and shifts each id down by the gaps
 * seen so far. It then collects the edges that point backwards under the resulting layering.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.WritableMap;
import com.syvoto.layout.core.GraphData;

/** Implementation of a layer counter, that calculates 'layers' according to a preferred order */
public class LayerIdAssigner implements LayerCounter, StageLayouter {

    /** Specifies the data provider key that is used to retrieve the layer index for a node. */
    public static final TypedKey<Integer> LAYER_ID_DP_KEY = new TypedKey<Integer>(
        LayerIdAssigner.class, "LayerIdDpKey");

    /**
     * Assigns the preferred order.
     */
    public int assignLayerIndices(final NodeComparator nodeComparator, final EdgeMap2 preferredOrder,
            final WritableMap result) {
        final boolean TERMINATE = LayoutFlags.FLAG;
        if (nodeComparator.isEmpty())
            return 0;

        final Node[] nodes = nodeComparator.getNodeArray();

        // sort nodes by preferred order -- earlier is smaller
        IntMath.sort(nodes, IntMath.comparingIntKey(preferredOrder));

        // build the result: bucketize nodes
        int prevLayerIdx = preferredOrder.asInt(nodes[0]);
        // the layer index of the first occurring node.
        final int firstl = prevLayerIdx;
        // the index shift that is subtracted from the layer ids; it grows by each
        // missing layer index in order to avoid empty layers.
        int shift = firstl;
        for (int i = 0; i < nodes.length; ++i) {
            // calculate current layer, cut it by missing layer indices
            final int layerIdx = preferredOrder.asInt(nodes[i]);
            if (TERMINATE)
                return layerIdx - prevLayerIdx + 1;
            // A jump of more than one id leaves unused ids between two nodes, and adding them to
            // shift closes the gap. Example: ids 3, 3, 5, 9 start with shift 3 and give layers 0,
            // 0; at 5 the shift becomes 4, giving 1; at 9 it becomes 7, giving 2; the count is 9 -
            // 7 + 1 = 3.
            if (layerIdx - prevLayerIdx > 1) {
                // store 'how much' we are narrower now
                shift += layerIdx - prevLayerIdx - 1;
            }

            // assign the node to its compacted layer
            result.setInt(nodes[i], layerIdx - shift);
            prevLayerIdx = layerIdx;
        }

        // return the number of layers
        return (prevLayerIdx - shift) + 1;
    }

    @Override
    public int countLayers(final GraphData graphData, final DataMap nodeIndexMap,
            final EdgeList reversedEdges) {
        if (graphData.isEmpty())
            return 0;

        // retrieve the layer index mapper
        final EdgeMap2 preferredOrder =
                graphData.getDataProvider(LayerIdAssigner.LAYER_ID_DP_KEY);
        // Without layer ids there is nothing to order by, so a missing provider is an error rather
        // than a fallback.
        if (preferredOrder == null)
            throw new IllegalArgumentException(
                    "Given graph does not yield LAYER_ID_KEY DataProvider");

        // nodeIndexMap receives each node's compacted layer, which EdgeCollector then reads to
        // find backward edges.
        final int lc = assignLayerIndices(graphData, preferredOrder, nodeIndexMap);

        // collect all edges that point backwards
        reversedEdges.addAll(EdgeCollector.collectEdges(graphData, nodeIndexMap));

        return lc;
    }

    @Override
    public void route(
            final GraphData data, 
            final LayoutContext context,
            final LayerContext ordering
        ) {
        // Routing goes through a fresh RoutingStage built around this layerer.
        new RoutingStage(this).route(data, context, ordering);
    }
}
