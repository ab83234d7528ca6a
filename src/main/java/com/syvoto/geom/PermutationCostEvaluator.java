/*
 * Assigns each node of an acyclic graph an integer layer (rank) so that every edge spans at least
 * its minimum length and the weighted sum of the edge spans is as small as possible. It runs the
 * network simplex method on each connected part: a longest-path ranking first, then a spanning
 * tree of tight edges (span equal to the minimum length), then pivots that swap a tree edge of
 * negative cut value for the non-tree edge of least slack until no such edge is left or the time
 * limit is over. Each part is shifted so its smallest rank is 0. Edges that close a cycle are left
 * out of the computation.
 */
package com.syvoto.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Computes a layering of minimal weighted edge span.
 */
public class PermutationCostEvaluator {

  public PermutationCostEvaluator() {
  }

  /**
   * Ranks the nodes of the graph with a minimum span of 1 per edge. rank (indexed by node index)
   * receives the layers; if it already holds a valid layering on entry, the method starts from
   * it. weight holds the edge weights by edge index.
   *
   * @param limit the time limit in milliseconds; on expiry the current valid layering is kept
   * @return the number of layers
   */
  public int evaluate(NodeComparator graph, int[] rank, int[] weight, long limit) {
    return rank(graph, rank, weight, null, true, false, null, null, limit);
  }

  /**
   * The ranking behind evaluate and CrossingCounter.count. minLength may be null (span 1 each);
   * fromSinks makes the start layering put nodes as low as possible instead of as high as
   * possible; root, if not null, is where the tight tree of its part starts; treeEdges, if not
   * null, receives for each edge whether it is in the final spanning tree.
   */
  static int rank(NodeComparator graph, int[] rank, int[] weight, int[] minLength, boolean useInput,
      boolean fromSinks, Node root, EdgeMap treeEdges, long limit) {
    final long start = System.currentTimeMillis();
    final long deadline = limit >= Long.MAX_VALUE - start ? Long.MAX_VALUE : start + limit;
    final int n = graph.nodeCount();
    final int m = graph.edgeCount();
    final Node[] nodes = graph.getNodeArray();
    final Edge[] edges = graph.getEdgeArray();
    final int[] src = new int[m];
    final int[] tgt = new int[m];
    final int[] len = new int[m];
    final boolean[] used = new boolean[m];
    final int[][] adj = new int[n][];
    final int[] deg = new int[n];
    for (int i = 0; i < m; i++) {
      final Edge e = edges[i];
      src[e.index()] = e.source().index();
      tgt[e.index()] = e.target().index();
      len[e.index()] = minLength == null ? 1 : minLength[e.index()];
    }
    for (int i = 0; i < m; i++) {
      if (src[i] != tgt[i]) {
        used[i] = true;
        deg[src[i]]++;
        deg[tgt[i]]++;
      }
    }
    for (int v = 0; v < n; v++) {
      adj[v] = new int[deg[v]];
      deg[v] = 0;
    }
    for (int i = 0; i < m; i++) {
      if (used[i]) {
        adj[src[i]][deg[src[i]]++] = i;
        adj[tgt[i]][deg[tgt[i]]++] = i;
      }
    }

    boolean feasible = useInput;
    for (int i = 0; i < m && feasible; i++) {
      feasible = !used[i] || rank[tgt[i]] - rank[src[i]] >= len[i];
    }
    if (!feasible) {
      initialRanking(n, m, src, tgt, len, used, adj, rank, fromSinks);
    }

    // split into connected parts
    final int[] part = new int[n];
    Arrays.fill(part, -1);
    final List<int[]> parts = new ArrayList<int[]>();
    final int[] stack = new int[n];
    final int[] members = new int[n];
    for (int s = 0; s < n; s++) {
      if (part[s] >= 0) {
        continue;
      }
      int top = 0;
      int count = 0;
      stack[top++] = s;
      part[s] = parts.size();
      while (top > 0) {
        final int v = stack[--top];
        members[count++] = v;
        for (int k = 0; k < adj[v].length; k++) {
          final int i = adj[v][k];
          final int w = src[i] == v ? tgt[i] : src[i];
          if (part[w] < 0) {
            part[w] = parts.size();
            stack[top++] = w;
          }
        }
      }
      parts.add(Arrays.copyOf(members, count));
    }

    final boolean[] inTree = new boolean[m];
    final int rootIndex = root == null ? -1 : root.index();
    int layers = 0;
    for (int p = 0; p < parts.size(); p++) {
      final int[] partNodes = parts.get(p);
      int r = partNodes[0];
      if (rootIndex >= 0 && part[rootIndex] == p) {
        r = rootIndex;
      }
      if (partNodes.length > 1) {
        tightTree(partNodes, r, src, tgt, len, adj, rank, inTree);
        pivot(partNodes, r, src, tgt, len, weight, adj, rank, inTree, deadline);
      }
      int min = Integer.MAX_VALUE;
      for (int k = 0; k < partNodes.length; k++) {
        min = Math.min(min, rank[partNodes[k]]);
      }
      for (int k = 0; k < partNodes.length; k++) {
        rank[partNodes[k]] -= min;
        layers = Math.max(layers, rank[partNodes[k]] + 1);
      }
    }
    if (treeEdges != null) {
      for (int i = 0; i < m; i++) {
        treeEdges.setBool(edges[i], inTree[edges[i].index()]);
      }
    }
    return layers;
  }

  /**
   * Longest-path layering in topological order. Where the order gets stuck on a cycle, the
   * remaining in-edges of one node are dropped from the computation.
   */
  private static void initialRanking(int n, int m, int[] src, int[] tgt, int[] len, boolean[] used,
      int[][] adj, int[] rank, boolean fromSinks) {
    // with fromSinks the edges are walked backwards and the ranks negated at the end
    final int[] from = fromSinks ? tgt : src;
    final int[] to = fromSinks ? src : tgt;
    final int[] open = new int[n];
    for (int i = 0; i < m; i++) {
      if (used[i]) {
        open[to[i]]++;
      }
    }
    final boolean[] done = new boolean[n];
    final int[] queue = new int[n];
    int head = 0;
    int tail = 0;
    Arrays.fill(rank, 0, n, 0);
    for (int v = 0; v < n; v++) {
      if (open[v] == 0) {
        queue[tail++] = v;
        done[v] = true;
      }
    }
    while (tail < n) {
      while (head < tail) {
        final int v = queue[head++];
        for (int k = 0; k < adj[v].length; k++) {
          final int i = adj[v][k];
          if (from[i] != v || !used[i]) {
            continue;
          }
          final int w = to[i];
          rank[w] = Math.max(rank[w], rank[v] + len[i]);
          if (--open[w] == 0 && !done[w]) {
            done[w] = true;
            queue[tail++] = w;
          }
        }
      }
      if (tail < n) {
        // a cycle: release the waiting node with the fewest open in-edges
        int best = -1;
        for (int v = 0; v < n; v++) {
          if (!done[v] && (best < 0 || open[v] < open[best])) {
            best = v;
          }
        }
        for (int k = 0; k < adj[best].length; k++) {
          final int i = adj[best][k];
          if (to[i] == best && !done[from[i]]) {
            used[i] = false;
          }
        }
        done[best] = true;
        queue[tail++] = best;
      }
    }
    if (fromSinks) {
      for (int v = 0; v < n; v++) {
        rank[v] = -rank[v];
      }
    }
    // drop the edges released above from the adjacency
    for (int v = 0; v < n; v++) {
      int c = 0;
      for (int k = 0; k < adj[v].length; k++) {
        if (used[adj[v][k]]) {
          c++;
        }
      }
      if (c < adj[v].length) {
        final int[] a = new int[c];
        c = 0;
        for (int k = 0; k < adj[v].length; k++) {
          if (used[adj[v][k]]) {
            a[c++] = adj[v][k];
          }
        }
        adj[v] = a;
      }
    }
  }

  private static int slack(int i, int[] src, int[] tgt, int[] len, int[] rank) {
    return rank[tgt[i]] - rank[src[i]] - len[i];
  }

  /**
   * Grows a spanning tree of tight edges over the part from r, shifting the tree's ranks by the
   * least slack of an edge leaving it whenever no tight edge leads out.
   */
  private static void tightTree(int[] members, int r, int[] src, int[] tgt, int[] len, int[][] adj,
      int[] rank, boolean[] inTree) {
    final int size = members.length;
    final boolean[] in = new boolean[rank.length];
    final int[] tree = new int[size];
    int count = 0;
    in[r] = true;
    tree[count++] = r;
    while (true) {
      // add every node reachable over tight edges
      for (int k = 0; k < count; k++) {
        final int v = tree[k];
        for (int a = 0; a < adj[v].length; a++) {
          final int i = adj[v][a];
          final int w = src[i] == v ? tgt[i] : src[i];
          if (!in[w] && slack(i, src, tgt, len, rank) == 0) {
            in[w] = true;
            inTree[i] = true;
            tree[count++] = w;
          }
        }
      }
      if (count == size) {
        return;
      }
      int best = -1;
      int bestSlack = Integer.MAX_VALUE;
      for (int k = 0; k < count; k++) {
        final int v = tree[k];
        for (int a = 0; a < adj[v].length; a++) {
          final int i = adj[v][a];
          if (in[src[i]] != in[tgt[i]] && slack(i, src, tgt, len, rank) < bestSlack) {
            best = i;
            bestSlack = slack(i, src, tgt, len, rank);
          }
        }
      }
      final int delta = in[src[best]] ? bestSlack : -bestSlack;
      for (int k = 0; k < count; k++) {
        rank[tree[k]] += delta;
      }
    }
  }

  /**
   * Network simplex pivots on the part's tight tree.
   */
  private static void pivot(int[] members, int r, int[] src, int[] tgt, int[] len, int[] weight,
      int[][] adj, int[] rank, boolean[] inTree, long deadline) {
    final int size = members.length;
    if (size < 2) {
      return;
    }
    final int n = rank.length;
    final int[] lim = new int[n];
    final int[] low = new int[n];
    final int[] parentEdge = new int[n];
    final long[] balance = new long[n];
    final int[] order = new int[size];
    final int[] stack = new int[size];
    final int[] next = new int[n];
    int searchStart = 0;
    for (int round = 0; round < 100 * (size + 1) + 1000; round++) {
      if (System.currentTimeMillis() > deadline) {
        return;
      }
      // root the tree: order is a preorder, lim the postorder number and low the least lim below
      int count = 0;
      int top = 0;
      stack[top++] = r;
      parentEdge[r] = -1;
      next[r] = 0;
      int post = 0;
      while (top > 0) {
        final int v = stack[top - 1];
        if (next[v] == 0) {
          order[count++] = v;
          low[v] = Integer.MAX_VALUE;
        }
        boolean descended = false;
        while (next[v] < adj[v].length) {
          final int i = adj[v][next[v]++];
          if (inTree[i] && i != parentEdge[v]) {
            final int w = src[i] == v ? tgt[i] : src[i];
            parentEdge[w] = i;
            next[w] = 0;
            stack[top++] = w;
            descended = true;
            break;
          }
        }
        if (!descended) {
          top--;
          lim[v] = post++;
          low[v] = Math.min(low[v], lim[v]);
          if (parentEdge[v] >= 0) {
            final int p = src[parentEdge[v]] == v ? tgt[parentEdge[v]] : src[parentEdge[v]];
            low[p] = Math.min(low[p], low[v]);
          }
        }
      }
      // balance[v]: outgoing minus incoming weight summed over the subtree of v
      for (int k = 0; k < size; k++) {
        final int v = members[k];
        long b = 0;
        for (int a = 0; a < adj[v].length; a++) {
          final int i = adj[v][a];
          b += src[i] == v ? weight(weight, i) : -weight(weight, i);
        }
        balance[v] = b;
      }
      for (int k = size - 1; k > 0; k--) {
        final int v = order[k];
        final int i = parentEdge[v];
        balance[src[i] == v ? tgt[i] : src[i]] += balance[v];
      }
      // leaving edge: a tree edge with negative cut value, searched cyclically
      int leaving = -1;
      int child = -1;
      for (int k = 0; k < size && leaving < 0; k++) {
        final int v = order[(searchStart + k) % size];
        final int i = parentEdge[v];
        if (i >= 0 && (src[i] == v ? balance[v] : -balance[v]) < 0) {
          leaving = i;
          child = v;
          searchStart = (searchStart + k + 1) % size;
        }
      }
      if (leaving < 0) {
        return;
      }
      // entering edge: least slack among edges crossing the cut against the leaving edge
      final boolean childIsTail = src[leaving] == child;
      int entering = -1;
      int best = Integer.MAX_VALUE;
      for (int k = 0; k < size; k++) {
        final int v = members[k];
        for (int a = 0; a < adj[v].length; a++) {
          final int i = adj[v][a];
          if (src[i] != v || inTree[i]) {
            continue;
          }
          final boolean srcIn = low[child] <= lim[src[i]] && lim[src[i]] <= lim[child];
          final boolean tgtIn = low[child] <= lim[tgt[i]] && lim[tgt[i]] <= lim[child];
          if ((childIsTail ? !srcIn && tgtIn : srcIn && !tgtIn) && slack(i, src, tgt, len, rank) < best) {
            best = slack(i, src, tgt, len, rank);
            entering = i;
          }
        }
      }
      if (entering < 0) {
        return;
      }
      final int delta = childIsTail ? -best : best;
      for (int k = 0; k < size; k++) {
        final int v = members[k];
        if (low[child] <= lim[v] && lim[v] <= lim[child]) {
          rank[v] += delta;
        }
      }
      inTree[leaving] = false;
      inTree[entering] = true;
    }
  }

  private static long weight(int[] weight, int i) {
    return weight == null ? 1 : weight[i];
  }
}
