/*
 * Declares three hooks over graph data and contexts: preparing a layout, applying it, and
 * measuring a span between two given nodes as a double.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

public interface LayoutVisitor
{
    void prepareLayout(GraphData graph, LayoutContext layoutContext, LayerContext layerContext);

    void applyLayout(GraphData graph, LayoutContext layoutContext, LayerContext layerContext);

    double measureSpan(GraphData graph, PlacementCallbacks placementCallbacks, LayerContext layerContext,
                       Node streamEdgeLayer, Node spanEdgeLayer);
}
