/*
 * Runs a rank assigner as a layout of its own: ranks the nodes, turns the reversed edges back, and
 * stacks the layers from top to bottom, each layer below the tallest node of the one before plus
 * the layer distance; the x coordinates stay as they are.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.layout.core.GraphData;

class CoreLayouter {
  private final RankAssigner layerer;
  private double layerDistance = 20.0;

  CoreLayouter(RankAssigner layerer) {
    this.layerer = layerer;
  }

  void setLayerDistance(double layerDistance) {
    this.layerDistance = layerDistance;
  }

  void run(GraphData graph, CancellationToken canceller, ProgressMonitor monitor) {
    final DataMap ranks = graph.createNodeMap();
    final EdgeList reversed = new EdgeList();
    final int maxRank = layerer.assignRanks(graph, ranks, reversed);
    for (EdgeCursor ec = reversed.cursor(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
    }
    if (canceller != null) {
      canceller.check();
    }
    if (monitor != null) {
      monitor.setProgress(0.5);
    }
    final double[] heights = new double[maxRank + 1];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final int rank = ranks.asInt(nc.node());
      heights[rank] = Math.max(heights[rank], graph.getHeight(nc.node()));
    }
    final double[] tops = new double[maxRank + 1];
    for (int i = 1; i <= maxRank; i++) {
      tops[i] = tops[i - 1] + heights[i - 1] + layerDistance;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      graph.setLocation(node, graph.getX(node), tops[ranks.asInt(node)]);
    }
    graph.disposeNodeMap(ranks);
    if (monitor != null) {
      monitor.setProgress(1.0);
    }
  }
}
