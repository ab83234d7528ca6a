/*
 * Stores for each node the reciprocal of a summed adjacency weight, or positive infinity when the
 * sum is zero. computeValues copies edge weights in edge-cursor order, lets
 * AdjacencyWeights.fillMatrix build an n×n matrix and pairs row i with the i-th node of the
 * cursor; computeSums asks AdjacencyWeights.fillRow for each node's row, reusing one array for all
 * nodes.
 */
package com.syvoto.geom;

import com.syvoto.graph.algo.ShortestPaths;

final class CentralityCalculator {
	private CentralityCalculator() {
	}

	static final void computeValues(final NodeComparator graph, final DataMap values, final EdgeMap2 weights,
		final boolean directed) {
		final boolean stopRequested = CoordinateList.stopRequested;
		final double[] elementWeights = new double[graph.edgeCount()];
		int idx = 0;
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			elementWeights[idx++] = weights.asDouble(ec.current());
			ec.next();
			if (stopRequested) {
				break;
			}
		}
		final int n = graph.nodeCount();
		final double[][] adjW = new double[n][n];
		ShortestPaths.allPairs(graph, directed, elementWeights, adjW);
		NodeCursor nc = graph.nodes();
		for (int i = 0; i != n; i++) {
			double weight = 0d;
			for (int j = 0; j != n; j++) {
				weight += adjW[i][j];
				if (stopRequested) {
					return;
				}
			}
			// Example: a row summing to 0.25 stores 4, while a row of zeros stores positive
			// infinity instead of dividing by zero.
			values.setWeight(nc.current(), weight == 0d ? Double.POSITIVE_INFINITY : 1d / weight);
			nc.next();
			if (stopRequested) {
				return;
			}
		}
	}


	static final void computeSums(final NodeComparator graph, final DataMap values, final boolean inward) {
		final boolean stopRequested = CoordinateList.stopRequested;
		final double[] nodeW = new double[graph.nodeCount()];
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			final Node current = nc.node();
			double weight = 0d;
			ShortestPaths.bfsDistances(graph, current, inward, nodeW, null);
			for (int i = 0; i != graph.nodeCount(); i++) {
				weight += nodeW[i];
				if (stopRequested) {
					return;
				}
			}
			values.setWeight(current, weight == 0d ? Double.POSITIVE_INFINITY : 1d / weight);
			nc.next();
			if (stopRequested) {
				return;
			}
		}
	}
}
