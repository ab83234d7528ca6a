/*
 * Minimum-cost flow for the bend network: routes the node supplies through the edges within
 * their lower (none: zero) and upper bounds at least cost, and writes each edge's flow and, when
 * asked, each node's dual value. The work is geom's weighted path solver.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.PathCalculations;

class BendDistributor {

  /** Returns the cost of the flow; throws IllegalArgumentException when no flow meets the supplies. */
  int solve(NodeComparator graph, EdgeMap2 lower, EdgeMap2 upper, EdgeMap2 costs, EdgeMap2 supply,
      EdgeMap flow, DataMap duals) {
    DataMap potentials = duals != null ? duals : graph.createNodeMap();
    try {
      if (lower == null) {
        return PathCalculations.computeLengthRestoring(graph, upper, costs, supply, flow, potentials);
      }
      return PathCalculations.computeLength(graph, lower, upper, costs, supply, flow, potentials);
    } finally {
      if (duals == null) {
        graph.disposeNodeMap(potentials);
      }
    }
  }
}
