/*
 * The edge selection of a routing run: the key of the edge data that marks the edges to route and
 * the route mode. The static helpers tell how the path of an edge that stays as it is takes part:
 * as one run when all its segments are axis-parallel, else segment by segment.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;
import com.syvoto.geom.TypedKey3;
import com.syvoto.layout.core.GraphData;
import com.syvoto.routing.orthogonal.RoutingConstants;

/**
 * Edge selection of a routing run.
 */
public class RoutingParameters {

  private final TypedKey3 routingKey;
  private final RoutingConstants routingPolicy;

  public RoutingParameters(TypedKey3 routingKey, RoutingConstants routingPolicy) {
    this.routingKey = routingKey;
    this.routingPolicy = routingPolicy;
  }

  public TypedKey3 getRoutingKey() {
    return routingKey;
  }

  public RoutingConstants getRoutingPolicy() {
    return routingPolicy;
  }

  /**
   * Whether every segment of the edge's path is axis-parallel.
   */
  public static boolean routesWholeEdge(Edge edge, GraphData graph) {
    for (Bend segment : getSegments(edge, graph)) {
      if (!isRoutable(segment)) {
        return false;
      }
    }
    return true;
  }

  public static Bend[] getSegments(Edge edge, GraphData graph) {
    return SegmentUtils.computeBends(edge, graph);
  }

  /**
   * Whether the segment is axis-parallel.
   */
  public static boolean isRoutable(Bend segment) {
    return SegmentUtils.isVertical(segment) || SegmentUtils.isHorizontal(segment);
  }
}
