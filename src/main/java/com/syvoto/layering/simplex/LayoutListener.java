/*
 * Declares callbacks invoked around a layout. The node-level hooks receive graph data, the layout
 * and layer contexts and a SideCallback, while beforeLayout receives no side callback. The two
 * edge hooks instead get placement callbacks, port side info, the side callback, and the node and
 * edge being handled.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.layout.core.GraphData;

interface LayoutListener
{
	void adjustNode(GraphData data, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback);

	void arrangeNodes(GraphData data, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback);

	void beforeLayout(GraphData data, LayoutContext layoutContext, LayerContext layerContext);

	void finalizeNode(GraphData data, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback);

	void finishNode(GraphData data, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback);

	void initNode(GraphData data, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback);

	/**
	 * layoutEdge and placeEdge share the same parameters, so an implementation can route both
	 * through one helper.
	 */
	void layoutEdge(GraphData data, PlacementCallbacks placer, PortSideInfo portSideInfo,
	                SideCallback sideCallback, Node edgeNode, Edge currentEdge);

	void layoutNode(GraphData data, LayoutContext layoutContext, LayerContext layerContext, SideCallback sideCallback);

	void placeEdge(GraphData data, PlacementCallbacks placer, PortSideInfo portSideInfo,
	               SideCallback sideCallback, Node edgeNode, Edge currentEdge);
}
