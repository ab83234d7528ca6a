/*
 * Static entry to the network simplex layering of CrossingCounter: fills ranks with a layer for
 * each node such that every edge spans at least its minimum length and the cost-weighted sum of
 * the spans is least (as far as the time limit allows).
 */
package com.syvoto.geom;

public final class SimplexSolver {
  private SimplexSolver() {
  }

  /**
   * Writes the layers into ranks and returns the number of layers.
   *
   * @param timeLimit milliseconds; Long.MAX_VALUE for none
   */
  public static int solve(NodeComparator graph, DataMap ranks, EdgeMap2 minLengths, EdgeMap2 costs, long timeLimit) {
    return new CrossingCounter().count(graph, ranks, costs, minLengths, null, null, false, timeLimit);
  }
}
