/*
 * Betweenness of nodes and edges: for every pair of nodes, each shortest path between them gives
 * its inner nodes and its edges a share of 1 divided by the number of shortest paths (Brandes'
 * accumulation). Paths follow the out-edges only when directed is set, otherwise edges either
 * way; with a cost map the path lengths are the summed costs (Dijkstra), else the edge counts.
 * The shares are added to the values the maps already hold, so callers zero them first.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

final class WeightPropagator {
  private WeightPropagator() {
  }

  static void propagate(NodeComparator graph, DataMap nodeWeights, boolean directed) {
    accumulate(graph, null, nodeWeights, null, null, directed);
  }

  static void propagate(NodeComparator graph, DataMap nodeWeights, EdgeMap2 costs, boolean directed) {
    accumulate(graph, null, nodeWeights, null, costs, directed);
  }

  static void propagate(NodeComparator graph, EdgeMap edgeWeights, boolean directed) {
    accumulate(graph, null, null, edgeWeights, null, directed);
  }

  static void propagate(NodeComparator graph, EdgeMap edgeWeights, EdgeMap2 costs, boolean directed) {
    accumulate(graph, null, null, edgeWeights, costs, directed);
  }

  static void propagate(NodeComparator graph, DataMap nodeWeights, EdgeMap edgeWeights, boolean directed) {
    accumulate(graph, null, nodeWeights, edgeWeights, null, directed);
  }

  static void propagate(NodeComparator graph, DataMap nodeWeights, EdgeMap edgeWeights, EdgeMap2 costs,
      boolean directed) {
    accumulate(graph, null, nodeWeights, edgeWeights, costs, directed);
  }

  /**
   * Adds the betweenness shares of the paths that start at the given sources (all nodes when
   * sources is null) to nodeWeights and edgeWeights (either may be null).
   */
  static void accumulate(NodeComparator graph, Collection<?> sources, DataMap nodeWeights, EdgeMap edgeWeights,
      EdgeMap2 costs, boolean directed) {
    int n = graph.nodeCount();
    Node[] nodes = graph.getNodeArray();
    double[] nodeSum = new double[n];
    double[] edgeSum = new double[graph.edgeCount()];
    double[] sigma = new double[n];
    double[] dist = new double[n];
    double[] delta = new double[n];
    List<List<Edge>> preds = new ArrayList<List<Edge>>(n);
    for (int i = 0; i < n; i++) {
      preds.add(new ArrayList<Edge>());
    }
    Iterable<?> starts = sources != null ? sources : java.util.Arrays.asList(nodes);
    for (Object o : starts) {
      Node s = (Node) o;
      for (int i = 0; i < n; i++) {
        sigma[i] = 0;
        dist[i] = -1;
        delta[i] = 0;
        preds.get(i).clear();
      }
      List<Node> order = costs == null ? bfs(s, directed, sigma, dist, preds)
          : dijkstra(s, directed, costs, sigma, dist, preds);
      // nodes in order of falling distance hand their share back to their predecessors
      for (int k = order.size() - 1; k >= 0; k--) {
        Node w = order.get(k);
        int wi = w.index();
        for (Edge e : preds.get(wi)) {
          Node v = e.opposite(w);
          double share = sigma[v.index()] / sigma[wi] * (1 + delta[wi]);
          edgeSum[e.index()] += share;
          delta[v.index()] += share;
        }
        if (w != s) {
          nodeSum[wi] += delta[wi];
        }
      }
    }
    if (nodeWeights != null) {
      for (Node v : nodes) {
        nodeWeights.setWeight(v, nodeWeights.getWeight(v) + nodeSum[v.index()]);
      }
    }
    if (edgeWeights != null) {
      for (Edge e : graph.getEdgeArray()) {
        if (edgeSum[e.index()] != 0) {
          edgeWeights.setWeight(e, edgeWeights.getWeight(e) + edgeSum[e.index()]);
        }
      }
    }
  }

  private static EdgeCursor edgesAt(Node v, boolean directed) {
    return directed ? v.outEdges() : v.edges();
  }

  private static List<Node> bfs(Node s, boolean directed, double[] sigma, double[] dist, List<List<Edge>> preds) {
    List<Node> order = new ArrayList<Node>();
    sigma[s.index()] = 1;
    dist[s.index()] = 0;
    order.add(s);
    for (int head = 0; head < order.size(); head++) {
      Node v = order.get(head);
      for (EdgeCursor ec = edgesAt(v, directed); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        if (w == v) {
          continue;
        }
        if (dist[w.index()] < 0) {
          dist[w.index()] = dist[v.index()] + 1;
          order.add(w);
        }
        if (dist[w.index()] == dist[v.index()] + 1) {
          sigma[w.index()] += sigma[v.index()];
          preds.get(w.index()).add(e);
        }
      }
    }
    return order;
  }

  private static List<Node> dijkstra(Node s, boolean directed, EdgeMap2 costs, double[] sigma, double[] dist,
      List<List<Edge>> preds) {
    List<Node> order = new ArrayList<Node>();
    boolean[] done = new boolean[sigma.length];
    PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(11,
        (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
    sigma[s.index()] = 1;
    dist[s.index()] = 0;
    queue.add(new Object[] {0.0, s});
    while (!queue.isEmpty()) {
      Object[] top = queue.poll();
      Node v = (Node) top[1];
      if (done[v.index()] || (Double) top[0] > dist[v.index()]) {
        continue;
      }
      done[v.index()] = true;
      order.add(v);
      for (EdgeCursor ec = edgesAt(v, directed); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        if (w == v || done[w.index()]) {
          continue;
        }
        double d = dist[v.index()] + costs.asDouble(e);
        int wi = w.index();
        if (dist[wi] < 0 || d < dist[wi]) {
          dist[wi] = d;
          sigma[wi] = 0;
          preds.get(wi).clear();
          queue.add(new Object[] {d, w});
        }
        if (d == dist[wi]) {
          sigma[wi] += sigma[v.index()];
          preds.get(wi).add(e);
        }
      }
    }
    return order;
  }
}
