/*
 * Scores how well a node grouping matches the edge structure of a graph, where each node's group
 * id is read from an EdgeMap2 via asInt and must lie in 0..k-1. Every measure reduces the given
 * edge array, sometimes together with per-group node counts of the whole graph, to a single
 * double. The agreement, Gini and impurity measures rely on the shared counters (agreeing pairs,
 * countNodesPerGroup, countGroupPairs), and the weighted sum combines those three. Instances hold
 * no state between calls apart from their weights, so one instance can be reused for any number of
 * groupings.
 */
package com.syvoto.geom;

/**
 * Measures the quality of a grouping.
 */
abstract class ClusterMeasure {
  /**
   * Measures how well the given grouping corresponds to a clustering of
   * the graph.
   * @param relevantEdges the edges for which it is relevant to measure whether
   * they are intra-cluster or inter-cluster.
   * @param groupIds the map that gives the cluster id for each node
   * @param k the number of distinct groups
   * @return the measured value for the given grouping.
   */
  abstract double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k);

  /**
   * Linear combination of the three component scores; the weights are used as given, so they need
   * not sum to 1 and may be negative.
   */
  private static class WeightedSumMeasure extends ClusterMeasure {
    private final double averageAgreementWeight;
    private final double giniWeight;
    private final double impurityWeight;

    private final AverageAgreementMeasure averageAgreement;
    private final GiniMeasure gini;
    private final ImpurityMeasure impurity;

    WeightedSumMeasure(double averageAgreementWeight, double giniWeight, double impurityWeight) {
      this.averageAgreementWeight = averageAgreementWeight;
      this.giniWeight = giniWeight;
      this.impurityWeight = impurityWeight;

      this.averageAgreement = new AverageAgreementMeasure();
      this.gini = new GiniMeasure();
      this.impurity = new ImpurityMeasure();
    }

    /**
     * Each component pass walks relevantEdges on its own, so the edges are read three or more
     * times per call; with the default 0.2/0.4/0.4 weights, scores 0.75, 0.667 and 0.219 give
     * 0.15+0.267+0.0875≈0.504.
     */
    double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k) {
      return averageAgreementWeight * averageAgreement.measure(relevantEdges, groupIds, k) 
              + giniWeight * gini.measure(relevantEdges, groupIds, k) 
              + impurityWeight * impurity.measure(relevantEdges, groupIds, k);
    }
  }

  /**
   * Measures the fraction of the relevant edges whose end nodes lie in the
   * same group.
   */
  private static class AverageAgreementMeasure extends ClusterMeasure {
    double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k) {
      if(relevantEdges.length==0 ) return 0.0;
      // For example, 3 agreeing edges out of 4 give 0.75; the division is done in double because
      // the counter returns a double.
      return createAgreeingPairs().measure(relevantEdges, groupIds, k) / relevantEdges.length;
    }
  }

  /**
   * Implements a measure that tries to take the probability of agreement
   * properly into account.
   * Starts with a plain count of intra-cluster edges and corrects that
   * value using a bias term derived from the sizes of the individual groups.
   * Gini-based.
   */
  private static class GiniMeasure extends ClusterMeasure {
    /**
     * Every relevant edge is assumed to belong to the same graph as the first one, whose full node
     * set is then used for the group sizes.
     */
    double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k) {
      if(relevantEdges.length == 0) return 0;

      NodeComparator graph = relevantEdges[0].source().getGraph();
      double edgesWithin = createAgreeingPairs().measure(relevantEdges, groupIds, k);

      int[] numberPerGroup = countNodesPerGroup(graph, groupIds, k);
      // bias counts ordered same-group node pairs, sum of s*(s-1), so group sizes 2 and 2 give
      // 2+2=4.
      int bias = 0;
      for(int i = 0; i < numberPerGroup.length; i++) {
        if(numberPerGroup[i] > 0)
          bias += numberPerGroup[i] * (numberPerGroup[i] - 1);
      }
      // (1 - 2w/m)*m equals m - 2w; for n=4 nodes, m=4 edges, w=2 agreeing and bias 4 this is 1 -
      // 2/12 * (0 + 2) = 1 - 1/3 ≈ 0.667.
      return 1 - 2 / ((double) graph.nodeCount() * (graph.nodeCount() - 1))
          * ((1 - 2 * edgesWithin / relevantEdges.length) * relevantEdges.length + 0.5 * bias);
    }
  }

  /**
   * Measures an impurity value computed from the intra- and inter-group
   * edge counts of each group.
   */
  private static class ImpurityMeasure extends ClusterMeasure {
    double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k) {
      // -0.5 is returned for no edges, not 0, so an empty edge set is not treated like a neutral
      // score.
      if(relevantEdges.length == 0) return -0.5;
      double impurity = 0;
      double[][] edgeCounts = countGroupPairs(relevantEdges, groupIds, k);
      for(int i = 0; i < k; ++i) {
        // Per group, the own intra-edge share minus the squared share of all edge ends touching
        // the group over 4m²; for m=4, intra counts [1,1] and inter counts [2,2] each group adds
        // 0.25 - 16/64 = 0, giving 0 in total.
        impurity = impurity + edgeCounts[0][i] / relevantEdges.length
                      - (2 * edgeCounts[0][i] + edgeCounts[1][i]) * (2 * edgeCounts[0][i] + edgeCounts[1][i]) / (4.0 * relevantEdges.length * relevantEdges.length);
      }

      return impurity;
    }
  }

  /**
   * Counts edges whose two end nodes have equal group ids, including self-loops; the count is
   * returned as a double so callers can divide without casting.
   */
  private static class AgreeingPairCounter extends ClusterMeasure {
    double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k) {
      int res = 0;
      for(Edge e : relevantEdges) {
        final int idI = groupIds.asInt(e.source());
        if(idI == groupIds.asInt(e.target())) {
          res++;
        }
      }
      return res;
    }
  }

  /**
   * Complement of the agreeing counter: for the same edges the two counts always add up to
   * relevantEdges.length.
   */
  private static class DisagreeingPairCounter extends ClusterMeasure {
    double measure(Edge[] relevantEdges, EdgeMap2 groupIds, int k) {
      int res = 0;
      for(Edge e : relevantEdges) {
        final int idI = groupIds.asInt(e.source());
        if(idI != groupIds.asInt(e.target())) {
          res++;
        }
      }
      return res;
    }
  }

  /**
   * Default weighting of 0.2 for agreement, 0.4 for Gini and 0.4 for impurity.
   */
  static final ClusterMeasure createDefault() {
    return new WeightedSumMeasure(0.2, 0.4, 0.4);
  }

  static final ClusterMeasure create(double averageAgreementWeight, double giniWeight, double impurityWeight) {
    return new WeightedSumMeasure(averageAgreementWeight, giniWeight, impurityWeight);
  }

  static final ClusterMeasure createAverageAgreement() {
    return new AverageAgreementMeasure();
  }

  static final ClusterMeasure createImpurity() {
    return new ImpurityMeasure();
  }

  static final ClusterMeasure createDisagreeingPairs() {
    return new DisagreeingPairCounter();
  }

  static final ClusterMeasure createAgreeingPairs() {
    return new AgreeingPairCounter();
  }

  static final ClusterMeasure createGini() {
    return new GiniMeasure();
  }

  /**
   * For a partition with k parts, returns an array indexed by the
   * partition id that states how many nodes are member of that partition.
   */
  static final int[] countNodesPerGroup(NodeComparator graph, EdgeMap2 groupIds, int k) {
    // Counts every node of the graph, not only nodes touched by relevant edges; a group id outside
    // 0..k-1 throws ArrayIndexOutOfBoundsException.
    int[] result = new int[k];
    for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      result[groupIds.asInt(nc.node())]++;
    }
    return result;
  }

  /**
   * For a partition with k parts, returns a 2 x k array indexed by the
   * partition id that states how many within- and between-partition edges
   * exist.
   */
  static final double[][] countGroupPairs(Edge[] edges, EdgeMap2 groupIds, int k) {
    // Row 0 holds intra-group edge counts and row 1 inter-group edge ends, so an edge between
    // groups 0 and 1 adds 1 to both [1][0] and [1][1], and row 1 sums to twice the number of
    // inter-group edges.
    double[][] edgeCounts = new double[2][k];
    for(int i = 0; i < edges.length; i++) {
      final Edge edge = edges[i];
      if(groupIds.asInt(edge.source()) == groupIds.asInt(edge.target())) {
        edgeCounts[0][groupIds.asInt(edge.source())] += 1.0;
      } else {
        edgeCounts[1][groupIds.asInt(edge.source())] += 1.0;
        edgeCounts[1][groupIds.asInt(edge.target())] += 1.0;
      }
    }
    return edgeCounts;
  }
}
