/*
 * Declares placement of a graph from a layer context and a layout context, plus a variant that
 * also takes a LayoutVisitor.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.GraphData;

public interface PlacementStrategy {
  void place(GraphData graph, LayerContext final_context, LayoutContext final_context1);
  void placeWithKeys(GraphData graph, LayerContext final_context, LayoutContext final_context1, LayoutVisitor layoutVisitor);
}
