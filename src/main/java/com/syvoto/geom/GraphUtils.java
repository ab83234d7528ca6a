/*
 * Tree and cycle helpers for layouts. A tree here is directed: one root without in-edges, every
 * other node with exactly one in-edge, all nodes reachable from the root. collectEdges hides the
 * edges that a depth-first search from a root along out-edges does not use as tree edges.
 * markEdges and markCycleEdges mark edges whose removal leaves the graph acyclic: the back edges
 * of a depth-first search, or the edges running backwards in a greedy order that puts heavy edges
 * forwards (sinks go last, sources first, else the node whose outgoing weight most exceeds its
 * incoming weight). getLeaves lists the leaves of a tree.
 */
package com.syvoto.geom;

public final class GraphUtils {
  private GraphUtils() {
  }

  /**
   * Whether the graph is a directed tree; the empty graph is one.
   */
  public static boolean isTree(NodeComparator graph) {
    if (graph.isEmpty()) {
      return true;
    }
    if (graph.edgeCount() != graph.nodeCount() - 1) {
      return false;
    }
    Node root = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int in = nc.node().inDegree();
      if (in > 1 || in == 0 && root != null) {
        return false;
      }
      if (in == 0) {
        root = nc.node();
      }
    }
    return root != null && collectEdges(graph, root, false).isEmpty();
  }

  /**
   * The leaves: directed, the nodes without out-edges; undirected, the nodes with at most one edge.
   */
  public static NodeStack getLeaves(NodeComparator graph, boolean directed) {
    NodeStack leaves = new NodeStack();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (directed ? nc.node().outDegree() == 0 : nc.node().degree() <= 1) {
        leaves.add(nc.node());
      }
    }
    return leaves;
  }

  /**
   * The first node without in-edges, else the first node; null for the empty graph.
   */
  public static Node findRoot(NodeComparator graph) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    return graph.firstNode();
  }

  /**
   * Hides the edges a depth-first search from root along out-edges does not take (the ones to
   * nodes reached before and the ones it never meets) and returns them.
   */
  public static EdgeList collectEdges(NodeComparator graph, Node root) {
    return collectEdges(graph, root, true);
  }

  private static EdgeList collectEdges(NodeComparator graph, Node root, boolean hide) {
    boolean[] reached = new boolean[graph.nodeCount()];
    boolean[] used = new boolean[graph.edgeCount()];
    NodeStack stack = new NodeStack();
    if (root != null) { // an empty graph has no root: no edge is taken
      stack.push(root);
      reached[root.index()] = true;
    }
    while (!stack.isEmpty()) {
      Node v = (Node) stack.pop();
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Node w = ec.edge().target();
        if (!reached[w.index()]) {
          reached[w.index()] = true;
          used[ec.edge().index()] = true;
          stack.push(w);
        }
      }
    }
    EdgeList rest = new EdgeList();
    for (Edge e : graph.getEdgeArray()) {
      if (!used[e.index()]) {
        rest.add(e);
      }
    }
    if (hide) {
      for (EdgeCursor ec = rest.cursor(); ec.ok(); ec.next()) {
        graph.hideEdge(ec.edge());
      }
    }
    return rest;
  }

  /**
   * Hides the self-loops of the graph and returns them.
   */
  public static EdgeList hideSelfLoops(NodeComparator graph) {
    EdgeList loops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        loops.add(ec.edge());
      }
    }
    for (EdgeCursor ec = loops.cursor(); ec.ok(); ec.next()) {
      graph.hideEdge(ec.edge());
    }
    return loops;
  }

  /**
   * Marks the self-loops and the back edges of a depth-first search along out-edges.
   */
  public static void markEdges(NodeComparator graph, EdgeMap marks) {
    int[] state = new int[graph.nodeCount()];
    EdgeCursor[] pending = new EdgeCursor[graph.nodeCount()];
    Node[] path = new Node[graph.nodeCount()];
    for (Node start : graph.getNodeArray()) {
      if (state[start.index()] != 0) {
        continue;
      }
      int depth = 0;
      path[depth++] = start;
      state[start.index()] = 1;
      pending[start.index()] = start.outEdges();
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
        Node w = e.target();
        marks.setMarked(e, state[w.index()] == 1);
        if (state[w.index()] == 0) {
          state[w.index()] = 1;
          pending[w.index()] = w.outEdges();
          path[depth++] = w;
        }
      }
    }
  }

  /**
   * Marks the edges that run backwards in a greedy node order built from the edge weights.
   */
  public static void markCycleEdges(NodeComparator graph, EdgeMap marks, EdgeMap2 weights) {
    int n = graph.nodeCount();
    Node[] nodes = graph.getNodeArray();
    double[] in = new double[n];
    double[] out = new double[n];
    int[] inCount = new int[n];
    int[] outCount = new int[n];
    for (Edge e : graph.getEdgeArray()) {
      if (!e.isSelfLoop()) {
        double w = weights.asDouble(e);
        out[e.source().index()] += w;
        in[e.target().index()] += w;
        outCount[e.source().index()]++;
        inCount[e.target().index()]++;
      }
    }
    boolean[] placed = new boolean[n];
    int[] rank = new int[n];
    int front = 0;
    int back = n - 1;
    for (int left = n; left > 0; left--) {
      Node pick = null;
      boolean last = false;
      double best = -Double.MAX_VALUE;
      for (Node v : nodes) {
        int i = v.index();
        if (placed[i]) {
          continue;
        }
        if (outCount[i] == 0) {
          pick = v;
          last = true;
          break;
        }
        if (inCount[i] == 0) {
          pick = v;
          break;
        }
        if (out[i] - in[i] > best) {
          best = out[i] - in[i];
          pick = v;
        }
      }
      int p = pick.index();
      placed[p] = true;
      rank[p] = last ? back-- : front++;
      for (EdgeCursor ec = pick.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (e.isSelfLoop()) {
          continue;
        }
        double w = weights.asDouble(e);
        if (e.source() == pick) {
          in[e.target().index()] -= w;
          inCount[e.target().index()]--;
        } else {
          out[e.source().index()] -= w;
          outCount[e.source().index()]--;
        }
      }
    }
    for (Edge e : graph.getEdgeArray()) {
      marks.setMarked(e, rank[e.source().index()] >= rank[e.target().index()]);
    }
  }
}
