/*
 * Writes for every node its breadth-first level: 0 for the start nodes, 1 for their neighbours,
 * and so on, edges taken in both directions. Nodes not reached get -1.
 */
package com.syvoto.geom;

public final class GraphTools {
  private GraphTools() {
  }

  public static void applyPositions(NodeComparator graph, NodeStack starts, DataMap levels) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      levels.setInt(nc.node(), -1);
    }
    NodeStack[] layers = BreadthFirst.breadthFirst(graph, starts);
    for (int i = 0; i < layers.length; i++) {
      for (NodeCursor nc = layers[i].cursor(); nc.ok(); nc.next()) {
        levels.setInt(nc.node(), i);
      }
    }
  }
}
