/*
 * Turns a forest into a rooted one: every edge is reversed where needed so that it points away
 * from the root of its tree, found by a breadth-first search from root (its tree) and from the
 * first unreached node of each other tree. Edges that close a cycle keep their direction.
 */
package com.syvoto.geom;

public final class LayoutHelper {
  private LayoutHelper() {
  }

  public static void apply(NodeComparator graph, Node root) {
    if (graph.isEmpty()) {
      return;
    }
    boolean[] reached = new boolean[graph.nodeCount()];
    orient(graph, root != null ? root : graph.firstNode(), reached);
    for (Node n : graph.getNodeArray()) {
      if (!reached[n.index()]) {
        orient(graph, n, reached);
      }
    }
  }

  private static void orient(NodeComparator graph, Node root, boolean[] reached) {
    java.util.ArrayDeque<Node> queue = new java.util.ArrayDeque<Node>();
    reached[root.index()] = true;
    queue.add(root);
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      for (Edge e : new EdgeList(v.edges()).toEdgeArray()) {
        Node w = e.opposite(v);
        if (!reached[w.index()]) {
          reached[w.index()] = true;
          if (e.target() != w) {
            graph.reverseEdge(e);
          }
          queue.add(w);
        }
      }
    }
  }
}
