/*
 * Gives each node of a graph a weight equal to the reciprocal of its largest shortest-path
 * distance to any node. That distance comes either from one all-pairs distance matrix or from one
 * single-source run per node. Both methods write results through DataMap.setWeight and stop early
 * when CoordinateList.stopRequested is set.
 */
package com.syvoto.geom;

import com.syvoto.graph.algo.ShortestPaths;

final class ProximityUtil {
    private ProximityUtil() {
    }

    static final void scaleByMaxDistance(NodeComparator graph, DataMap weights, EdgeMap2 edgeCosts, boolean directed) {
        boolean stop = CoordinateList.stopRequested;
        // Costs are copied in edge-cursor order, so position k holds the cost of the k-th edge
        // returned by graph.edges().
        double[] costs = new double[graph.edgeCount()];
        int edgeIndex = 0;

        EdgeCursor edges = graph.edges();
        while (edges.ok()) {
            costs[edgeIndex] = edgeCosts.asDouble(edges.edge());
            edgeIndex++;
            edges.next();
            if (stop) {
                break;
            }
        }

        int nodeCount = graph.nodeCount();
        double[][] dist = new double[nodeCount][nodeCount];
        ShortestPaths.allPairs(graph, directed, costs, dist);
        NodeCursor nodes = graph.nodes();

        // each node gets the reciprocal of its largest distance as weight
        for (int row = 0; row != nodeCount; ++row) {
            double max = 0.0D;
            for (int col = 0; col != nodeCount; ++col) {
                if (dist[row][col] > max) {
                    max = dist[row][col];
                }
            }

            weights.setDouble(nodes.node(), 1.0 / max);
            nodes.next();
            if (stop) {
                return;
            }
        }
    }

    static final void scaleByMaxRow(NodeComparator graph, DataMap weights, boolean directed) {
        boolean stop = CoordinateList.stopRequested;
        // One distance array of nodeCount entries is reused for every source, instead of an n-by-n
        // matrix.
        double[] dist = new double[graph.nodeCount()];
        NodeCursor nodes = graph.nodes();

        while (nodes.ok()) {
            Node node = nodes.node();
            double max = 0.0D;
            ShortestPaths.bfsDistances(graph, node, directed, dist, (Edge[]) null);
            for (int i = 0; i != graph.nodeCount(); ++i) {
                if (dist[i] > max) {
                    max = dist[i];
                }
            }

            weights.setDouble(node, 1.0 / max);
            nodes.next();
            if (stop) {
                return;
            }
        }
    }
}
