/*
 * Tree walks on a graph whose edges point from parents to children: the edges at one node, and
 * the nodes below a node (its subtree without itself, collected along out-edges).
 */
package com.syvoto.geom;

public final class GraphHelper {
  private GraphHelper() {
  }

  /**
   * Returns the in- and out-edges of node, out-edges first.
   */
  public static EdgeList edgesOf(NodeComparator graph, Node node) {
    EdgeList edges = new EdgeList(node.outEdges());
    for (EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
      edges.add(ec.edge());
    }
    return edges;
  }

  /**
   * Appends to nodes every node reachable from node along out-edges, node itself excluded, in
   * breadth-first order; each node is appended once.
   */
  public static void collectNodes(Node node, NodeStack nodes) {
    java.util.HashSet<Node> seen = new java.util.HashSet<Node>();
    seen.add(node);
    java.util.ArrayDeque<Node> queue = new java.util.ArrayDeque<Node>();
    queue.add(node);
    while (!queue.isEmpty()) {
      for (EdgeCursor ec = queue.poll().outEdges(); ec.ok(); ec.next()) {
        Node child = ec.edge().target();
        if (seen.add(child)) {
          nodes.add(child);
          queue.add(child);
        }
      }
    }
  }
}
