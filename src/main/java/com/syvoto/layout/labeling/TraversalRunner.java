/*
 * Topological order of the nodes of a graph over the edges a filter accepts (Kahn's method,
 * nodes of equal standing by index); nodes on cycles of accepted edges follow in index order.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeStack;
import java.util.ArrayDeque;

final class TraversalRunner {
  private TraversalRunner() {
  }

  static NodeStack traverse(NodeComparator graph, EdgeMap2 filter) {
    Node[] nodes = graph.getNodeArray();
    int[] in = new int[nodes.length];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!e.isSelfLoop() && filter.asBoolean(e)) {
        in[e.target().index()]++;
      }
    }
    NodeStack result = new NodeStack();
    boolean[] done = new boolean[nodes.length];
    ArrayDeque<Node> ready = new ArrayDeque<Node>();
    for (Node n : nodes) {
      if (in[n.index()] == 0) {
        ready.add(n);
      }
    }
    while (!ready.isEmpty()) {
      Node n = ready.poll();
      done[n.index()] = true;
      result.add(n);
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (!e.isSelfLoop() && filter.asBoolean(e) && --in[e.target().index()] == 0) {
          ready.add(e.target());
        }
      }
    }
    for (Node n : nodes) {
      if (!done[n.index()]) {
        result.add(n);
      }
    }
    return result;
  }
}
