/*
 * Map-based front end of the layering in PermutationCostEvaluator: count reads the edge weights
 * and minimum spans from the given maps, ranks the graph and writes each node's layer into the
 * node map.
 */
package com.syvoto.geom;

/**
 * Computes a layering of minimal weighted edge span for maps.
 */
public class CrossingCounter {

  public CrossingCounter() {
  }

  /**
   * Writes a layer for each node into layers and returns the number of layers.
   *
   * @param weights the edge weights (asInt); null weighs every edge 1
   * @param minLengths the minimum span of each edge (asInt); null means 1
   * @param treeEdges if not null, receives for each edge whether it is in the final spanning tree
   * @param root if not null, the node where the spanning tree of its part starts
   * @param fromSinks whether the start layering puts nodes as low as possible
   * @param limit the time limit in milliseconds
   */
  public int count(NodeComparator graph, DataMap layers, EdgeMap2 weights, EdgeMap2 minLengths,
      EdgeMap treeEdges, Node root, boolean fromSinks, long limit) {
    final int[] rank = new int[graph.nodeCount()];
    final int[] weight = new int[graph.edgeCount()];
    final int[] minLength = new int[graph.edgeCount()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      weight[e.index()] = weights == null ? 1 : weights.asInt(e);
      minLength[e.index()] = minLengths == null ? 1 : minLengths.asInt(e);
    }
    final int result = PermutationCostEvaluator.rank(graph, rank, weight, minLength, false, fromSinks,
        root, treeEdges, limit);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layers.setInt(nc.node(), rank[nc.node().index()]);
    }
    return result;
  }
}
