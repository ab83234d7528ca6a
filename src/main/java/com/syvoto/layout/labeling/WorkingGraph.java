/*
 * Computes the top-down node ordering of the ordering stage: nodes in the order of their weighted
 * distance from a start node (Dijkstra; ties by node index). The edge provider gives each edge
 * its weight, capped by the limit; edges the filter accepts cost the cap; among edges of equal
 * distance, those with a side (side provider non-zero) are relaxed first. Nodes no edge reaches
 * follow in index order, each starting a new search.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import java.util.PriorityQueue;

class WorkingGraph {
  private NodeComparator graph;
  private EdgeMap2 edgeProvider;
  private EdgeMap2 edgeSideProvider;
  private EdgeMap2 edgeFilter;
  private int limit = Integer.MAX_VALUE;

  public void setGraph(NodeComparator graph) {
    this.graph = graph;
  }

  public void setEdgeProvider(EdgeMap2 edgeProvider) {
    this.edgeProvider = edgeProvider;
  }

  public void setEdgeSideProvider(EdgeMap2 edgeSideProvider) {
    this.edgeSideProvider = edgeSideProvider;
  }

  public void setEdgeFilter(EdgeMap2 edgeFilter) {
    this.edgeFilter = edgeFilter;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  /** The weight of an edge in the distance computation. */
  int weight(Edge e) {
    int w = edgeProvider != null ? edgeProvider.asInt(e) : 1;
    if (edgeFilter != null && edgeFilter.asBoolean(e)) {
      w = limit;
    }
    return Math.max(0, Math.min(w, limit));
  }

  /** All nodes of the graph, start first, by weighted distance. */
  public NodeStack order(Node start) {
    NodeStack result = new NodeStack();
    boolean[] done = new boolean[graph.nodeCount()];
    long[] dist = new long[graph.nodeCount()];
    search(start, done, dist, result);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!done[nc.node().index()]) {
        search(nc.node(), done, dist, result);
      }
    }
    return result;
  }

  private void search(Node start, boolean[] done, long[] dist, NodeStack result) {
    PriorityQueue<long[]> queue = new PriorityQueue<long[]>((a, b) ->
        a[0] != b[0] ? Long.compare(a[0], b[0]) : a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[2], b[2]));
    Node[] nodes = graph.getNodeArray();
    Node[] byIndex = new Node[nodes.length];
    for (Node n : nodes) {
      byIndex[n.index()] = n;
    }
    queue.add(new long[] {0, 0, start.index()});
    while (!queue.isEmpty()) {
      long[] top = queue.poll();
      Node v = byIndex[(int) top[2]];
      if (done[v.index()]) {
        continue;
      }
      done[v.index()] = true;
      dist[v.index()] = top[0];
      result.add(v);
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        if (!done[w.index()]) {
          long sided = edgeSideProvider != null && edgeSideProvider.asInt(e) != 0 ? 0 : 1;
          queue.add(new long[] {top[0] + weight(e), sided, w.index()});
        }
      }
    }
  }
}
