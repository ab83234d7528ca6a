/*
 * Fills node and edge weight maps for a graph. Most methods first write 0 for every node or edge,
 * then delegate to WeightPropagator, CentralityCalculator or ProximityUtil, choosing the overload
 * that takes an edge cost map only when one is supplied. The degree and incidence methods compute
 * node weights directly from each node's edges. The normalize methods rescale a map in place by
 * its largest value. Each method reads CoordinateList.stopRequested once on entry and, if it was
 * set, ends its loops after the first element.
 */
package com.syvoto.geom;

/**
 * Utility supplier of additional functionality for weights in graphs: assigning,
 * propagating and normalizing node and edge weight values.
 */
public final class WeightAssigner {

  private WeightAssigner(){} 

  /**
   * Resets the weights of all nodes in a graph to zero and then propagates weight
   * values onto them, using the edge cost values if given.
   *
   * @param graph   the graph whose node values are to be computed
   * @param map     the numerical map to which weight values are applied
   * @param useOut  flag passed on to the propagation
   * @param edgeMap optional map containing edge cost values
   */
  public static final void assignNodeWeights(NodeComparator graph, DataMap map, boolean useOut, EdgeMap2 edgeMap) {
    boolean stopCalled = CoordinateList.stopRequested;

    // first reset all node weights to zero
    NodeCursor nodes = graph.nodes();
    // Zeroing every node first means nodes the propagation never touches end with weight 0 rather
    // than a value left from an earlier run.
    while (nodes.ok()) {
      map.setWeight(nodes.node(), 0);
      nodes.next();
      if (stopCalled) return;
    }

    // A null edge map selects the propagation overload without costs; otherwise edgeMap is passed
    // through as the cost source.
    if (edgeMap == null) {
      WeightPropagator.propagate(graph, map, useOut);
      if (!stopCalled) return;
    }

    WeightPropagator.propagate(graph, map, edgeMap, useOut);
    return;

  }

  /**
   * Resets the weights of all edges in a graph to zero and then propagates weight
   * values onto them, using the edge cost values if given.
   *
   * @param graph   the graph whose edge values are to be computed
   * @param map     the numerical map to which weight values are applied
   * @param useOut  flag passed on to the propagation
   * @param edgeMap optional map containing edge cost values
   */
  public static final void assignEdgeWeights(NodeComparator graph, EdgeMap map, boolean useOut, EdgeMap2 edgeMap) {
    boolean stopCalled = CoordinateList.stopRequested;

    // first reset all edge weights to zero
    EdgeCursor edges = graph.edges();
    // Zeroing every edge first leaves edges the propagation never reaches at 0.
    while (edges.ok()) {
      map.setWeight(edges.edge(), 0);
      edges.next();
      if (stopCalled) return;
    }

    if (edgeMap == null) {
      WeightPropagator.propagate(graph, map, useOut);
      if (!stopCalled) return;
    }

    WeightPropagator.propagate(graph, map, edgeMap, useOut);
    return;

  }


  /**
   * Convenience method for assigning weight values to all nodes and
   * edges in a graph in one step.  All weights are reset to zero first.
   *
   * @param graph     the graph whose node and edge values are to be computed
   * @param nodeMap   the node numerical map to which weight values are applied
   * @param edgeMap   the edge numerical map to which weight values are applied
   * @param useOut    flag passed on to the propagation
   * @param weightMap optional map containing edge cost values
   */
  public static final void assignNodeAndEdgeWeights(NodeComparator graph, DataMap nodeMap, EdgeMap edgeMap, boolean useOut, EdgeMap2 weightMap) {
    boolean stopCalled = CoordinateList.stopRequested;

    // first reset all node and edge weights to zero
    NodeCursor nodes = graph.nodes();
    // Nodes and edges are both zeroed before a single propagation call fills the two maps
    // together.
    while (nodes.ok()) {
      nodeMap.setWeight(nodes.node(), 0);
      nodes.next();
      if (stopCalled) break;
    }

    EdgeCursor edges = graph.edges();
    while (edges.ok()) {
      edgeMap.setWeight(edges.edge(), 0);
      edges.next();
      if (stopCalled) return;
    }

    // Without weightMap the propagation receives only the two target maps; with it, the edge costs
    // are passed as well.
    if (weightMap == null) {
      WeightPropagator.propagate(graph, nodeMap, edgeMap, useOut);
      if (!stopCalled) return;
    }

    WeightPropagator.propagate(graph, nodeMap, edgeMap, weightMap, useOut);
    return;

  }


  /**
   * Wrapper to assign the cost of nodes to a DataMap as node attributes.
   *
   * @param graph   the graph whose node values are to be computed
   * @param map     the node map to which cost values are applied
   * @param useOut  flag passed on to the computation
   * @param edgeMap optional map containing edge cost values upon which node cost is based
   * @see CentralityCalculator#computeValues
   * @see CentralityCalculator#computeSums
   */
  public static final void assignNodeCosts(NodeComparator graph, DataMap map, boolean useOut, EdgeMap2 edgeMap) {
    // Without an edge map the node values come from CentralityCalculator.computeSums; with one,
    // computeValues uses the edge costs. No zeroing happens here, so those calls alone decide what
    // each node holds.
    if (edgeMap == null) {
      CentralityCalculator.computeSums(graph, map, useOut);
      if (!CoordinateList.stopRequested) return;
    }

    CentralityCalculator.computeValues(graph, map, edgeMap, useOut);
    return;

  }


  /**
   * Assigns values to the nodes of a graph using {@link ProximityUtil}, based on
   * the edge lengths if a length map is given.
   *
   * @param graph       Graph to be examined.
   * @param transit     Node map to hold the calculated values.
   * @param shortIsHigh flag passed on to the computation
   * @param lengths     optional map containing a length for each edge
   * @see #assignNodeCosts
   */
  public static final void assignEdgeCosts(NodeComparator graph, DataMap transit, boolean shortIsHigh, EdgeMap2 lengths) {
    // The results go into the node map transit. Without lengths the scaleByMaxRow variant runs;
    // with lengths, scaleByMaxDistance receives them.
    if (lengths == null) {
      ProximityUtil.scaleByMaxRow(graph, transit, shortIsHigh);
      if (!CoordinateList.stopRequested) return;
    }

    ProximityUtil.scaleByMaxDistance(graph, transit, lengths, shortIsHigh);
    return;

  }


  /**
   * Assigns a weight to each node based on the incident edges, either
   * out-edges, in-edges or both.
   * <code> nodeWeight = inDegree * useInDegree + outDegree * useOutDegree</code>
   *
   * @param graph        graph whose node values are to be computed.
   * @param map          weight map containing numerical values for each node
   * @param useOutDegree flag indicating whether nodes with out-edges are weighted by the total number of those edges
   * @param useInDegree  flag indicating whether nodes with in-edges are weighted by the total number of those edges
   */
  public static final void assignWeightsFromDegrees(NodeComparator graph, DataMap map, boolean useOutDegree, boolean useInDegree) {
    boolean stopCalled = CoordinateList.stopRequested;

    // assign based on degrees
    NodeCursor irregular = graph.nodes();
    while (irregular.ok()) {
      // Example: a node with 2 out-edges and 3 in-edges gets 5 with both flags set and 2 with only
      // useOutDegree; with both flags false every node gets 0.
      int weight = 0;

      if (useOutDegree) weight += irregular.node().outDegree();
      if (useInDegree) weight += irregular.node().inDegree();

      // The int sum is stored as a double, and every node is written, so no prior zeroing is
      // needed.
      map.setWeight((Object) irregular.node(), (double) weight);

      irregular.next();
      if (stopCalled) break;
    }

  }

  /**
   * Assigns each node a weight equal to the sum of costs from incident edges.
   * <code> nodeWeight = (inCost * useInCost) + (outCost * useOutCost) </code>.
   * Without a cost map the node degrees are used instead.
   *
   * @param graph       graph whose node values are to be computed
   * @param value       DataMap containing numerical values for each node
   * @param useOutEdges flag indicating whether nodes with out-edges are weighted by the total cost of those edges
   * @param useInEdges  flag indicating whether nodes with in-edges are weighted by the total cost of those edges
   * @param costMap   optional EdgeMap containing edge cost values
   * @see #assignWeightsFromDegrees
   */
  public static final void assignWeightsFromIncidence(NodeComparator graph, DataMap value, boolean useOutEdges,
                                                      boolean useInEdges, EdgeMap2 costMap) {
    boolean stopCalled = CoordinateList.stopRequested;

    // Without a cost map each edge counts as 1, which is exactly the degree-based weighting, so
    // that method is reused.
    if (costMap == null) {
      assignWeightsFromDegrees(graph, value, useOutEdges, useInEdges);
      if (!stopCalled) return;
    }

    // add the weights on all edges incident with the node
    NodeCursor nodes = graph.nodes();
    while (nodes.ok()) {
      // Starts at 0 for each node, so a node with no selected edges, or with both flags false,
      // gets weight 0.
      double nodeWeight = 0;

      if (useOutEdges) {
        EdgeCursor outEdges = nodes.node().outEdges((Edge) null);
        while (outEdges.ok()) {
          // Example: out-edges costing 1.5 and 2 plus one in-edge costing 4 give 3.5 with only
          // useOutEdges and 7.5 with both flags.
          nodeWeight += costMap.asDouble(outEdges.edge());
          outEdges.next();
          if (stopCalled) return;
        }
      }

      if (useInEdges) {
        EdgeCursor inEdges = nodes.node().inEdges((Edge) null);
        while (inEdges.ok()) {
          nodeWeight += costMap.asDouble(inEdges.edge());
          inEdges.next();
          if (stopCalled) return;
        }
      }

      value.setWeight(nodes.node(), nodeWeight);
      nodes.next();
      if (stopCalled) return;
    }
  }


  /**
   * Normalizes all Edge values by dividing them by the maximum value, if that is positive.
   *
   * @param weights map containing the values which are to be normalized.
   * @param graph graph whose edges are to be normalized.
   */
  public static final void normalizeEdgeValues(NodeComparator graph, EdgeMap weights) {
    boolean stopCalled = CoordinateList.stopRequested;

    // Starting at the most negative finite double lets the first edge's weight replace it even
    // when all weights are negative.
    double maxWeight = -Double.MAX_VALUE;
    // find max over all edges
    EdgeCursor maxLookup = graph.edges();
    while (maxLookup.ok()) {
      if (weights.getWeight(maxLookup.edge()) > maxWeight) maxWeight = weights.getWeight(maxLookup.edge());
      if (stopCalled) break;
      maxLookup.next();
    }

    // Values are divided only when the maximum is positive: an empty graph leaves maxWeight at
    // -Double.MAX_VALUE, and all-non-positive weights keep their values. Example: weights 2, 4, 8
    // become 0.25, 0.5, 1, while a weight of -4 with maximum 8 becomes -0.5.
    if (maxWeight > 0) {
      maxLookup = graph.edges();
      // divide by max, so that val/max <= 1
      while (maxLookup.ok()) {
        weights.setWeight(maxLookup.edge(), weights.getWeight(maxLookup.edge()) / maxWeight);
        maxLookup.next();
        if (stopCalled) return;
      }
    }
  }

  /**
   * Normalizes all Node values by dividing them by the maximum value, if that is positive.
   *
   * @param graph graph whose nodes are to be normalized.
   * @param weights map containing the values which are to be normalized.
   */
  public static final void normalizeNodeValues(NodeComparator graph, DataMap weights) {
    boolean stopCalled = CoordinateList.stopRequested;

    // Same start value as for edges, so an all-negative map still yields its true maximum.
    double maxWeight = -Double.MAX_VALUE;

    NodeCursor maxLookup = graph.nodes();
    // find max over all nodes
    while (maxLookup.ok()) {
      if (weights.getWeight(maxLookup.node()) > maxWeight) maxWeight = weights.getWeight(maxLookup.node());
      if (stopCalled) break;
      maxLookup.next();
    }

    // As for edges, a maximum of 0 or below, or an empty graph, leaves every node value unchanged.
    if (maxWeight > 0) {
      maxLookup = graph.nodes();
      // divide by max, so that val/max <= 1
      while (maxLookup.ok()) {
        weights.setWeight(maxLookup.node(), weights.getWeight(maxLookup.node()) / maxWeight);
        maxLookup.next();
        if (stopCalled) return;
      }
    }
  }
}
