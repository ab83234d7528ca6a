/*
 * Static entry points that all funnel into two workers: crossing counts go to a new
 * CrossingCounter, and cost evaluation goes to PermutationCostEvaluator.evaluate. The unlimited
 * variants pass Long.MAX_VALUE as the limit, and the variants without an edge map pass null, null
 * and false for the extra arguments. computeCostLimited adds a copy step. It loads the int node
 * and edge values from the maps into arrays indexed by element index, runs the evaluation, and
 * copies the node array back into the node map.
 */
package com.syvoto.geom;

/**
 * Static entry points that evaluate the node order of a graph by
 * counting (weighted) edge crossings. The actual work is delegated
 * to helper classes.
 */
public final class PermutationEvaluator {


  /**
   * Private, because the class has only static members and is not meant to be instantiated.
   */
  private PermutationEvaluator() {
  }

  /**
   * Determines the number of edge crossings without a limit.
   */
  public static final int countCrossings(
    NodeComparator permutation, DataMap y, 
    EdgeMap2 source, EdgeMap2 target) {
    // Long.MAX_VALUE serves as the unlimited bound. Every unlimited variant in this class
    // delegates the same way.
    return countCrossingsLimited( permutation, y, source, target, Long.MAX_VALUE );
  }

  /**
   * Determines the number of edge crossings limited to
   * <code>limit</code> crossings.
   * 
   * @param limit the highest number of crossings to accept. If
   *  exact results are desired, Long.MAX_VALUE can be used.
   */
  public static final int countCrossingsLimited(
    NodeComparator permutation, DataMap y, 
    EdgeMap2 source, EdgeMap2 target, long limit) 
  {
      // Passes null for the edge map and the node and false for the flag, so plain counting uses
      // the same counter path as countCrossingsWith.
      return countCrossingsWithLimit(permutation, y, source, target,
                                     null, null, false, limit);
  }
  
  /**
   * Determines the number of edge crossings, taking the given edge map,
   * node and flag into account, without a limit.
   */
  public static final int countCrossingsWith ( 
    NodeComparator permutation, DataMap y, 
    EdgeMap2 source, EdgeMap2 target, EdgeMap swap, Node pred, boolean high)
  {
      return countCrossingsWithLimit(permutation, y, source, target,
                                     swap, pred, high, Long.MAX_VALUE);
  }
  
  /**
   * Determines the number of edge crossings, taking the given edge map,
   * node and flag into account.
   * 
   * @param limit the highest number of crossings to accept. If
   *  exact results are desired, Long.MAX_VALUE can be used.
   */
  public static final int countCrossingsWithLimit ( 
    NodeComparator permutation, DataMap y, 
    EdgeMap2 source, EdgeMap2 target, EdgeMap swap, Node pred, boolean high,
    long limit)
  {
      // A fresh CrossingCounter is created for every call, and this class keeps nothing between
      // calls.
      return new CrossingCounter().count( permutation, y, source, target, swap, pred, high, limit );
  }
  
  /**
   * Evaluates the cost of the given graph without a limit.
   * 
   * @param layout the graph whose nodes and edges are evaluated.
   * @param layers provides the integer value of each node.
   * @param costs provides the integer value of each edge.
   */
  public static final int computeCost( NodeComparator layout, DataMap layers, EdgeMap costs) {
    return computeCostLimited( layout, layers, costs, Long.MAX_VALUE);
  }
  
  
  /**
   * Evaluates the cost of the given graph. The node values are copied
   * into an array before the evaluation and written back afterwards.
   */
  public static final int computeCostLimited(
    NodeComparator layout, DataMap layers, EdgeMap costs, long limit)
  {
    // Read once at entry. When it is set, all three loops below are skipped: the arrays keep their
    // default zeros and nothing is written back to layers.
    final boolean stopRequested = CoordinateList.stopRequested;
    
    final PermutationCostEvaluator metric = new PermutationCostEvaluator();
    
    // copy node and edge values into arrays indexed by element
    int[] nodeIndices = new int[layout.nodeCount()];

    // The arrays are sized by nodeCount and edgeCount and filled at index(), so every element
    // index must lie in [0, count).
    for( NodeCursor nc = layout.nodes(); 
      nc.ok() && !stopRequested; nc.next()) 
    {
      Node node = nc.node();
      nodeIndices[node.index()] = layers.asInt(node);
    }

    int[] edgeIndices = new int[layout.edgeCount()];
    
    for( EdgeCursor ec = layout.edges(); ec.ok() && !stopRequested; ec.next() ) {
      Edge edge = ec.edge();
      edgeIndices[edge.index()] = costs.asInt( edge);
    }

    // The loop below copies nodeIndices back into layers, so any change that evaluate makes to
    // that array reaches the caller's map.
    int result = metric.evaluate( layout, nodeIndices, edgeIndices, limit);

    // write the node values back
    for( NodeCursor nc = layout.nodes();nc.ok() && !stopRequested; nc.next() ) {
      Node node = nc.node();
      layers.setInt( node, nodeIndices[node.index()]);
    }
    
    return result;
  }
  
  /**
   * Evaluates the given graph with node and edge values taken from
   * the given arrays, without a limit.
   */
  public static final int evaluatePermutation( NodeComparator order, int[] cost, int[] crossings) {
    return evaluatePermutationLimited( order, cost, crossings, Long.MAX_VALUE);
  }
  
  /**
   * Evaluates the given graph with node and edge values taken from
   * the given arrays.
   * @param limit the highest value to accept.
   */
  public static final int evaluatePermutationLimited(
    NodeComparator order, int[] cost, int[] crossings, long limit)
  {
    // Works on the caller's arrays directly, with no copy-in or write-back as in
    // computeCostLimited.
    return new PermutationCostEvaluator().evaluate( order, cost, crossings, limit);
  }
}
