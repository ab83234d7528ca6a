/*
 * Independent node set of a graph, chosen greedily: the node with the fewest remaining neighbors
 * is taken and its neighbors are dropped, until no node is left. No two nodes of the result share
 * an edge, and every other node has a neighbor in it. EdgeRerouter uses it on a conflict graph
 * to pick path edges that do not cross.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

final class IndependentSet {
  private IndependentSet() {
  }

  static NodeStack of(final NodeComparator graph) {
    final NodeStack result = new NodeStack();
    final int n = graph.nodeCount();
    final Node[] nodes = graph.getNodeArray();
    final boolean[] gone = new boolean[n];
    final int[] degree = new int[n];
    for (int i = 0; i < n; i++) {
      for (NodeCursor nc = nodes[i].neighbors(); nc.ok(); nc.next()) {
        if (nc.node() != nodes[i]) {
          degree[i]++;
        }
      }
    }
    for (int left = n; left > 0;) {
      int best = -1;
      for (int i = 0; i < n; i++) {
        if (!gone[i] && (best < 0 || degree[i] < degree[best])) {
          best = i;
        }
      }
      result.add(nodes[best]);
      gone[best] = true;
      left--;
      for (NodeCursor nc = nodes[best].neighbors(); nc.ok(); nc.next()) {
        final int j = nc.node().index();
        if (!gone[j]) {
          gone[j] = true;
          left--;
          for (NodeCursor nc2 = nc.node().neighbors(); nc2.ok(); nc2.next()) {
            degree[nc2.node().index()]--;
          }
        }
      }
    }
    return result;
  }
}
