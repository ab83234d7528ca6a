/*
 * Assigns the edges of a layering to ports and routes them, in two steps.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;

public interface RoutingStrategy {
  void assignEdges(GraphData graph, LayoutContext layers, LayerContext data, SideCallback host);

  void routeEdges(GraphData graph, LayoutContext layers, LayerContext data, SideCallback host);
}
