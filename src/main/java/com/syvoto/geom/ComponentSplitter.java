/*
 * Edge betweenness inside one cluster, the measure by which ClusterLayout picks the edge to cut:
 * the shortest paths that start at the cluster's nodes give each edge on them its share (see
 * WeightPropagator). The shares are added to the weights the candidate edges already hold; the
 * optional costs are the edge lengths.
 */
package com.syvoto.geom;

import java.util.List;

final class ComponentSplitter {
  private ComponentSplitter() {
  }

  static void split(NodeComparator graph, List<?> nodes, List<?> candidates, EdgeMap weights, boolean directed) {
    split(graph, nodes, candidates, weights, directed, null);
  }

  static void split(NodeComparator graph, List<?> nodes, List<?> candidates, EdgeMap weights, boolean directed,
      EdgeMap2 costs) {
    EdgeMap shares = LabelMapFactory.newEdgeMap();
    WeightPropagator.accumulate(graph, nodes, null, shares, costs, directed);
    for (Object e : candidates) {
      weights.setWeight(e, weights.getWeight(e) + shares.getWeight(e));
    }
  }
}
