/*
 * Collects the edges that point backwards under a layering: those whose source lies in a higher
 * layer than their target.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.NodeComparator;

public final class EdgeCollector {
  private EdgeCollector() {
  }

  public static EdgeList collectEdges(NodeComparator graph, EdgeMap2 layers) {
    final EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      if (layers.asInt(edge.source()) > layers.asInt(edge.target())) {
        result.add(edge);
      }
    }
    return result;
  }
}
