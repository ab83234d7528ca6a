/*
 * Maximum flow from s to t by shortest augmenting paths (Edmonds-Karp) on the residual graph of
 * WeightedPathSolver.Network. Each edge's flow is written to the flow map; the amount sent is
 * returned.
 */
package com.syvoto.geom;

final class UnweightedPathSolver {
  UnweightedPathSolver() {
  }

  int solve(NodeComparator graph, Node s, Node t, EdgeMap2 capacity, EdgeMap flow) {
    Edge[] edges = graph.getEdgeArray();
    WeightedPathSolver.Network net = new WeightedPathSolver.Network(graph.nodeCount(), edges.length);
    for (Edge e : edges) {
      net.addArc(e.source().index(), e.target().index(), Math.max(0, capacity.asInt(e)), 0);
    }
    long sent = 0;
    if (s != t) {
      for (int[] via = net.searchFrom(s.index()); via[t.index()] != -2; via = net.searchFrom(s.index())) {
        sent += net.augment(s.index(), t.index(), via);
      }
    }
    for (Edge e : edges) {
      flow.setInt(e, (int) net.flowOn(e.index()));
    }
    return (int) sent;
  }
}
