/*
 * Tells whether the point data of a GraphData's nodes follow the graph's geometry transforms: this
 * is the case when point data (PortAssignment.POINT_DP_KEY) is registered.
 */
package com.syvoto.layout.core;

public final class GraphCapabilities {
  private GraphCapabilities() {
  }

  public static boolean isEnabled(GraphData graph) {
    return graph.getDataProvider(PortAssignment.POINT_DP_KEY) != null;
  }
}
