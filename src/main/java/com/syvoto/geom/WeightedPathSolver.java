/*
 * Minimum-cost flow by successive shortest paths: Dijkstra on costs made non-negative by node
 * potentials, which start as Bellman-Ford distances. The supply form routes each node's supply
 * (positive) to the nodes with demand (negative) within lower and upper edge bounds; the s-t form
 * sends as much flow as the capacities allow from s to t. Both write each edge's flow and each
 * node's potential, the dual values: for every edge that can still take flow,
 * cost + potential(source) - potential(target) >= 0. Network is the residual graph both forms and
 * UnweightedPathSolver work on.
 */
package com.syvoto.geom;

import java.util.Arrays;
import java.util.PriorityQueue;

final class WeightedPathSolver {
  WeightedPathSolver() {
  }

  /**
   * Routes the supplies within [lower, upper] at least cost, writes the flows and potentials and
   * returns the total cost.
   * @throws IllegalArgumentException if no flow meets all supplies and bounds
   */
  int solve(NodeComparator graph, EdgeMap2 lower, EdgeMap2 upper, EdgeMap2 costs, EdgeMap2 supply, EdgeMap flow,
      DataMap potential) {
    int n = graph.nodeCount();
    Edge[] edges = graph.getEdgeArray();
    Network net = new Network(n + 2, edges.length + n);
    long[] balance = new long[n];
    long cost = 0;
    int[] low = new int[edges.length];
    for (Edge e : edges) {
      int l = lower.asInt(e);
      int room = upper.asInt(e) - l;
      if (room < 0) {
        throw new IllegalArgumentException("Lower bound above upper bound at " + e);
      }
      low[e.index()] = l;
      balance[e.source().index()] -= l;
      balance[e.target().index()] += l;
      cost += (long) l * costs.asInt(e);
      net.addArc(e.source().index(), e.target().index(), room, costs.asInt(e));
    }
    long need = 0;
    for (Node v : graph.getNodeArray()) {
      long b = balance[v.index()] + supply.asInt(v);
      if (b > 0) {
        net.addArc(n, v.index(), b, 0);
        need += b;
      } else if (b < 0) {
        net.addArc(v.index(), n + 1, -b, 0);
      }
    }
    long sent = net.minCostFlow(n, n + 1);
    if (sent < need) {
      throw new IllegalArgumentException("No flow meets the supplies and bounds");
    }
    for (Edge e : edges) {
      long f = net.flowOn(e.index());
      flow.setInt(e, (int) (low[e.index()] + f));
      cost += f * costs.asInt(e);
    }
    for (Node v : graph.getNodeArray()) {
      potential.setInt(v, (int) net.potential[v.index()]);
    }
    return (int) cost;
  }

  /**
   * Sends as much flow as the capacities allow from s to t at least cost, writes the flows and
   * potentials and returns the amount sent.
   */
  int solve(NodeComparator graph, Node s, Node t, EdgeMap2 capacity, EdgeMap2 costs, EdgeMap flow,
      DataMap potential) {
    Edge[] edges = graph.getEdgeArray();
    Network net = new Network(graph.nodeCount(), edges.length);
    for (Edge e : edges) {
      net.addArc(e.source().index(), e.target().index(), Math.max(0, capacity.asInt(e)), costs.asInt(e));
    }
    long sent = net.minCostFlow(s.index(), t.index());
    for (Edge e : edges) {
      flow.setInt(e, (int) net.flowOn(e.index()));
    }
    for (Node v : graph.getNodeArray()) {
      potential.setInt(v, (int) net.potential[v.index()]);
    }
    return (int) sent;
  }

  /**
   * Residual graph: arc 2k is the k-th arc added, arc 2k+1 its reverse; the flow on arc 2k is the
   * residual capacity of its reverse.
   */
  static final class Network {
    final int size;
    int arcs;
    int[] to;
    long[] cap;
    long[] cost;
    int[] nextArc;
    final int[] firstArc;
    long[] potential;

    Network(int size, int arcHint) {
      this.size = size;
      firstArc = new int[size];
      Arrays.fill(firstArc, -1);
      int m = 2 * Math.max(arcHint, 1);
      to = new int[m];
      cap = new long[m];
      cost = new long[m];
      nextArc = new int[m];
    }

    void addArc(int u, int v, long capacity, long c) {
      if (arcs + 2 > to.length) {
        int m = 2 * to.length;
        to = Arrays.copyOf(to, m);
        cap = Arrays.copyOf(cap, m);
        cost = Arrays.copyOf(cost, m);
        nextArc = Arrays.copyOf(nextArc, m);
      }
      link(u, v, capacity, c);
      link(v, u, 0, -c);
    }

    private void link(int u, int v, long capacity, long c) {
      to[arcs] = v;
      cap[arcs] = capacity;
      cost[arcs] = c;
      nextArc[arcs] = firstArc[u];
      firstArc[u] = arcs++;
    }

    long flowOn(int k) {
      return cap[2 * k + 1];
    }

    /**
     * The arc each node was reached by in a breadth-first search from s over arcs with residual
     * capacity, -1 for s and -2 for the nodes not reached.
     */
    int[] searchFrom(int s) {
      int[] via = new int[size];
      Arrays.fill(via, -2);
      via[s] = -1;
      int[] queue = new int[size];
      int tail = 0;
      queue[tail++] = s;
      for (int head = 0; head < tail; head++) {
        int u = queue[head];
        for (int a = firstArc[u]; a >= 0; a = nextArc[a]) {
          if (cap[a] > 0 && via[to[a]] == -2) {
            via[to[a]] = a;
            queue[tail++] = to[a];
          }
        }
      }
      return via;
    }

    /**
     * Pushes the bottleneck of the path to t that via describes and returns it.
     */
    long augment(int s, int t, int[] via) {
      long push = Long.MAX_VALUE;
      for (int v = t; v != s; v = to[via[v] ^ 1]) {
        push = Math.min(push, cap[via[v]]);
      }
      for (int v = t; v != s; v = to[via[v] ^ 1]) {
        cap[via[v]] -= push;
        cap[via[v] ^ 1] += push;
      }
      return push;
    }

    /**
     * Sends as much as possible from s to t along cheapest paths and returns the amount.
     */
    long minCostFlow(int s, int t) {
      potential = new long[size];
      initPotentials(s);
      long sent = 0;
      long[] dist = new long[size];
      int[] via = new int[size];
      while (true) {
        Arrays.fill(dist, Long.MAX_VALUE);
        Arrays.fill(via, -2);
        dist[s] = 0;
        via[s] = -1;
        PriorityQueue<long[]> queue = new PriorityQueue<long[]>(11, (x, y) -> Long.compare(x[0], y[0]));
        queue.add(new long[] {0, s});
        while (!queue.isEmpty()) {
          long[] top = queue.poll();
          int u = (int) top[1];
          if (top[0] > dist[u]) {
            continue;
          }
          for (int a = firstArc[u]; a >= 0; a = nextArc[a]) {
            int v = to[a];
            long d = dist[u] + cost[a] + potential[u] - potential[v];
            if (cap[a] > 0 && d < dist[v]) {
              dist[v] = d;
              via[v] = a;
              queue.add(new long[] {d, v});
            }
          }
        }
        if (dist[t] == Long.MAX_VALUE) {
          return sent;
        }
        long far = 0;
        for (int v = 0; v < size; v++) {
          if (dist[v] != Long.MAX_VALUE) {
            far = Math.max(far, dist[v]);
          }
        }
        for (int v = 0; v < size; v++) {
          potential[v] += dist[v] == Long.MAX_VALUE ? far : dist[v];
        }
        sent += augment(s, t, via);
      }
    }

    /**
     * Bellman-Ford distances from s over the arcs with capacity, so that negative costs are
     * allowed; a negative cycle is left as it is.
     */
    private void initPotentials(int s) {
      long[] dist = new long[size];
      Arrays.fill(dist, Long.MAX_VALUE);
      dist[s] = 0;
      for (int round = 0; round < size; round++) {
        boolean changed = false;
        for (int u = 0; u < size; u++) {
          if (dist[u] == Long.MAX_VALUE) {
            continue;
          }
          for (int a = firstArc[u]; a >= 0; a = nextArc[a]) {
            if (cap[a] > 0 && dist[u] + cost[a] < dist[to[a]]) {
              dist[to[a]] = dist[u] + cost[a];
              changed = true;
            }
          }
        }
        if (!changed) {
          break;
        }
      }
      for (int v = 0; v < size; v++) {
        potential[v] = dist[v] == Long.MAX_VALUE ? 0 : dist[v];
      }
    }
  }
}
