/*
 * Clusters the nodes of a graph by a spring embedding. The nodes start on a unit circle in the
 * order of their seed ids and move under repulsion between all pairs and attraction along edges
 * (steps rounds of stepsPerRound moves with a cooling step size); the centroid after each round
 * goes into trace when it has room. Then the edges no longer than the mean embedded edge length
 * (measured by the metric) join their end nodes into one cluster, and every node gets as cluster
 * id the smallest seed id of its cluster (an Integer in clusters).
 */
package com.syvoto.geom;

public final class ForceDirectedHelper {
  private ForceDirectedHelper() {
  }

  public static void run(NodeComparator graph, DataMap clusters, EdgeMap2 seedIds, DistanceMetric metric,
      int steps, int stepsPerRound, Point[] trace) {
    Node[] nodes = graph.getNodeArray();
    int n = nodes.length;
    if (n == 0) {
      return;
    }
    double[] x = new double[n];
    double[] y = new double[n];
    int[] seed = new int[n];
    for (int i = 0; i < n; i++) {
      seed[nodes[i].index()] = seedIds.asInt(nodes[i]);
    }
    for (int i = 0; i < n; i++) {
      double a = 2 * Math.PI * seed[i] / n;
      x[i] = Math.cos(a);
      y[i] = Math.sin(a);
    }
    Edge[] edges = graph.getEdgeArray();
    double k = Math.sqrt(Math.PI / n);
    int total = Math.max(1, steps * stepsPerRound);
    int done = 0;
    for (int s = 0; s < steps; s++) {
      for (int m = 0; m < stepsPerRound; m++, done++) {
        double temperature = 0.1 * (1.0 - (double) done / total);
        move(nodes, edges, x, y, k, temperature);
      }
      if (trace != null && s < trace.length) {
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < n; i++) {
          cx += x[i];
          cy += y[i];
        }
        trace[s] = new Point(cx / n, cy / n);
      }
    }
    int[] parent = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
    }
    double mean = 0;
    int counted = 0;
    for (Edge e : edges) {
      if (!e.isSelfLoop()) {
        mean += distance(metric, x, y, e.source().index(), e.target().index());
        counted++;
      }
    }
    mean = counted == 0 ? 0 : mean / counted;
    for (Edge e : edges) {
      int a = e.source().index();
      int b = e.target().index();
      if (a != b && distance(metric, x, y, a, b) <= mean) {
        parent[find(parent, a)] = find(parent, b);
      }
    }
    int[] clusterId = new int[n];
    java.util.Arrays.fill(clusterId, Integer.MAX_VALUE);
    for (int i = 0; i < n; i++) {
      int r = find(parent, i);
      clusterId[r] = Math.min(clusterId[r], seed[i]);
    }
    for (Node v : nodes) {
      clusters.set(v, Integer.valueOf(clusterId[find(parent, v.index())]));
    }
  }

  private static void move(Node[] nodes, Edge[] edges, double[] x, double[] y, double k, double temperature) {
    int n = nodes.length;
    double[] dx = new double[n];
    double[] dy = new double[n];
    for (int i = 0; i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        double ex = x[i] - x[j];
        double ey = y[i] - y[j];
        double d2 = Math.max(ex * ex + ey * ey, 1e-9);
        double f = k * k / d2;
        dx[i] += ex * f;
        dy[i] += ey * f;
        dx[j] -= ex * f;
        dy[j] -= ey * f;
      }
    }
    for (Edge e : edges) {
      int a = e.source().index();
      int b = e.target().index();
      if (a == b) {
        continue;
      }
      double ex = x[a] - x[b];
      double ey = y[a] - y[b];
      double d = Math.sqrt(ex * ex + ey * ey);
      double f = d / k;
      dx[a] -= ex * f;
      dy[a] -= ey * f;
      dx[b] += ex * f;
      dy[b] += ey * f;
    }
    for (int i = 0; i < n; i++) {
      double len = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);
      if (len > 0) {
        double step = Math.min(len, temperature);
        x[i] += dx[i] / len * step;
        y[i] += dy[i] / len * step;
      }
    }
  }

  private static double distance(DistanceMetric metric, double[] x, double[] y, int a, int b) {
    double ex = Math.abs(x[a] - x[b]);
    double ey = Math.abs(y[a] - y[b]);
    switch (metric) {
      case EUCLIDEAN_SQUARED:
        return ex * ex + ey * ey;
      case MANHATTAN:
        return ex + ey;
      case CHEBYCHEV:
        return Math.max(ex, ey);
      default:
        return Math.sqrt(ex * ex + ey * ey);
    }
  }

  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }
}
