/*
 * What the routing parts of one run share: the graph, the router with its settings and partition,
 * the spanning tree of groups, and the port candidates of each edge, built on first request.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.routing.orthogonal.OrthogonalEdgeRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared state of one routing run.
 */
public class LayoutContext {

  private final GraphData graph;
  private final OrthogonalEdgeRouter router;
  private final Map<Edge, PortCandidates> candidates = new HashMap<>();
  private SpanningTree spanningTree;

  public LayoutContext(GraphData graph, OrthogonalEdgeRouter router) {
    this.graph = graph;
    this.router = router;
  }

  /**
   * The router, which holds the settings and the partition of the run.
   */
  public OrthogonalEdgeRouter getSettings() {
    return router;
  }

  public GraphData getGraphData() {
    return graph;
  }

  public SpanningTree getSpanningTree() {
    if (spanningTree == null) {
      spanningTree = new SpanningTree(graph);
    }
    return spanningTree;
  }

  public PortCandidates getPortCandidates(Edge edge) {
    PortCandidates result = candidates.get(edge);
    if (result == null) {
      result = new PortCandidates(edge);
      candidates.put(edge, result);
    }
    return result;
  }

  public RoutingParameters getParameters() {
    return new RoutingParameters(router.getEdgeKey(), router.getRouteMode());
  }

  /**
   * Whether a segment coordinate anywhere in the range stays inside the partition; vertical
   * segments have x coordinates.
   */
  public boolean accepts(Range range, boolean vertical) {
    Bounds2 b = router.getNodeHelper().getBounds();
    return vertical
        ? range.getMin() >= b.getX() && range.getMax() <= b.getX() + b.getWidth()
        : range.getMin() >= b.getY() && range.getMax() <= b.getY() + b.getHeight();
  }
}
