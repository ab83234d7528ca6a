/*
 * Orders the nodes of a graph by depth-first search along the out-edges: a node comes before all
 * nodes it reaches, unless an edge closes a cycle. The searches start at the nodes without
 * in-edges, then at any node not yet reached; the order is the reverse finishing order.
 */
package com.syvoto.geom;

final class DfsOrdering {
  private final NodeComparator graph;

  DfsOrdering(NodeComparator graph) {
    this.graph = graph;
  }

  /**
   * The nodes in depth-first topological order.
   */
  NodeStack ordering() {
    return ordering(null);
  }

  /**
   * The nodes in depth-first topological order, the search not following the edge skipped.
   */
  NodeStack ordering(Edge skipped) {
    Node[] nodes = graph.getNodeArray();
    boolean[] reached = new boolean[nodes.length];
    NodeStack result = new NodeStack();
    for (Node n : nodes) {
      if (n.inDegree() == 0 && !reached[n.index()]) {
        visit(n, skipped, reached, result);
      }
    }
    for (Node n : nodes) {
      if (!reached[n.index()]) {
        visit(n, skipped, reached, result);
      }
    }
    return result;
  }

  /**
   * Iterative search from root; each node is pushed to the front of result when finished.
   */
  private void visit(Node root, Edge skipped, boolean[] reached, NodeStack result) {
    Node[] nodeStack = new Node[graph.nodeCount()];
    Edge[] edgeStack = new Edge[graph.nodeCount()];
    int top = 0;
    reached[root.index()] = true;
    nodeStack[0] = root;
    edgeStack[0] = root.firstOutEdge();
    while (top >= 0) {
      Edge e = edgeStack[top];
      if (e == null) {
        result.addFirst(nodeStack[top]);
        top--;
        continue;
      }
      edgeStack[top] = e.nextOutEdge();
      Node t = e.target();
      if (e != skipped && !reached[t.index()]) {
        reached[t.index()] = true;
        top++;
        nodeStack[top] = t;
        edgeStack[top] = t.firstOutEdge();
      }
    }
  }
}
