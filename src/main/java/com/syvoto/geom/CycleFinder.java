/*
 * Finds one cycle of a graph by depth-first search: directed, it follows out-edges and closes the
 * cycle at an edge to a node still on the search path; undirected, any edge to a visited node
 * other than the one it was reached by closes one. The cycle's edges come back in path order.
 */
package com.syvoto.geom;

public final class CycleFinder {
  private CycleFinder() {
  }

  /**
   * The edges of one cycle, or an empty list if the graph has none (self-loops count).
   */
  public static EdgeList findCycle(NodeComparator graph, boolean directed) {
    int n = graph.nodeCount();
    // 0 unseen, 1 on the search path, 2 done
    int[] state = new int[n];
    Edge[] via = new Edge[n];
    EdgeCursor[] pending = new EdgeCursor[n];
    Node[] path = new Node[n];
    for (Node start : graph.getNodeArray()) {
      if (state[start.index()] != 0) {
        continue;
      }
      int depth = 0;
      path[depth++] = start;
      state[start.index()] = 1;
      pending[start.index()] = directed ? start.outEdges() : start.edges();
      while (depth > 0) {
        Node v = path[depth - 1];
        EdgeCursor ec = pending[v.index()];
        if (!ec.ok()) {
          state[v.index()] = 2;
          depth--;
          continue;
        }
        Edge e = ec.edge();
        ec.next();
        if (!directed && e == via[v.index()]) {
          continue;
        }
        Node w = e.opposite(v);
        if (state[w.index()] == 1) {
          EdgeList cycle = new EdgeList();
          cycle.add(e);
          for (Node x = v; x != w; x = via[x.index()].opposite(x)) {
            cycle.addFirst(via[x.index()]);
          }
          return cycle;
        }
        if (state[w.index()] == 0) {
          state[w.index()] = 1;
          via[w.index()] = e;
          pending[w.index()] = directed ? w.outEdges() : w.edges();
          path[depth++] = w;
        }
      }
    }
    return new EdgeList();
  }
}
