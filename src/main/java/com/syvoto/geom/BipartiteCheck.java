/*
 * Tests whether the nodes of a graph split into two sets with every edge between them, by
 * two-colouring each component breadth-first while ignoring edge directions.
 */
package com.syvoto.geom;

final class BipartiteCheck {
  private BipartiteCheck() {
  }

  static boolean isBipartite(NodeComparator graph) {
    int[] colour = new int[graph.nodeCount()];
    Node[] queue = new Node[graph.nodeCount()];
    for (Node root : graph.getNodeArray()) {
      if (colour[root.index()] != 0) {
        continue;
      }
      colour[root.index()] = 1;
      int head = 0;
      int tail = 0;
      queue[tail++] = root;
      while (head < tail) {
        Node n = queue[head++];
        for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
          Node m = ec.edge().opposite(n);
          if (colour[m.index()] == 0) {
            colour[m.index()] = -colour[n.index()];
            queue[tail++] = m;
          } else if (colour[m.index()] == colour[n.index()]) {
            return false;
          }
        }
      }
    }
    return true;
  }
}
