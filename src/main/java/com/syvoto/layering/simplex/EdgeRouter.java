package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.layout.core.GraphData;

/**
 * Routes the edges of a layout.
 */
public interface EdgeRouter {
  /**
   * Routes all edges of the graph.
   *
   * @param graphData the layout graph to operate on
   * @param context the context providing meta data about ports.
   */
  void routeAll( GraphData graphData, LayerContext context );

  /**
   * Routes the specified edge.
   *
   * @param graphData the layout graph to operate on
   * @param context the context providing meta data about ports.
   * @param edge      the edge to route
   */
  void routeEdge( GraphData graphData, LayerContext context, Edge edge );

  /**
   * Implements a postprocessing step for the routed edges of the graph.
   *
   * @param graphData the graph to process
   * @param context Additional data about the graph needed for edge routing.
   */
  void postProcess( GraphData graphData, LayerContext context );
}
