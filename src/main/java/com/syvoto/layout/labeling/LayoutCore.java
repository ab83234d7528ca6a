/*
 * Planarity test with embedding by the left-right method. A depth-first search orients the graph
 * (taken as undirected, without self-loops, parallel edges folded into one) and gives every edge
 * its lowpoints and nesting depth; a second search puts the back edges into conflict pairs of
 * left and right intervals and fails when two of them must lie on the same side; a third one
 * builds the cyclic order of the edges around each node from the sides found. layout(NodeComparator)
 * only tests; layout(LabelLayoutGraph) also sorts the out-edges of every node into that order
 * (parallel edges side by side, an edge's reverse next to it for a self-loop) and traces the faces
 * again. A graph that is not planar is left as it was.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LayoutCore {

  /** The edges the last layout left out of the embedding; a planar graph keeps all of them. */
  private EdgeList result = new EdgeList();

  // the simple graph under test: its edges' end points and the edges at each node
  private int nodeCount;
  private int edgeCount;
  private int[] end1;
  private int[] end2;
  private int[][] incident;
  // for each simple edge the graph edges it stands for, when an embedding is to be stored
  private List<List<Edge>> groups;

  // orientation: tail and head of each edge, the oriented edges leaving each node
  private int[] tail;
  private int[] head;
  private int[][] out;
  private int[] outCount;
  private int[] height;
  private int[] parentEdge;
  private int[] lowpt;
  private int[] lowpt2;
  private int[] nesting;
  private List<Integer> roots;

  // testing: the conflict pairs and the references that fix the sides
  private int[] ref;
  private int[] side;
  private int[] lowptEdge;
  private Pair[] stackBottom;
  private ArrayList<Pair> stack;

  // embedding: cyclic order of the half edges (2k at the tail of k, 2k + 1 at its head)
  private int[] first;
  private int[] next;
  private int[] prev;

  public boolean layout(NodeComparator graph) {
    result = new EdgeList();
    List<Edge> edges = new ArrayList<Edge>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edges.add(ec.edge());
    }
    prepare(graph.nodeCount(), edges, false);
    return test();
  }

  public boolean layout(LabelLayoutGraph graph) {
    result = new EdgeList();
    NodeComparator g = graph.getGraph();
    Edge[] partner = new Edge[g.edgeCount()];
    prepare(g.nodeCount(), links(graph, partner), true);
    if (!test()) {
      return false;
    }
    embed();
    final int[] rank = new int[g.edgeCount()];
    Arrays.fill(rank, -1);
    Node[] nodes = g.getNodeArray();
    for (int v = 0; v < nodeCount; v++) {
      int r = 0;
      for (int d = first[v], i = 0; d >= 0 && i < incident[v].length; d = next[d], i++) {
        List<Edge> group = groups.get(d >> 1);
        boolean forward = end1[d >> 1] == v;
        for (int j = 0; j < group.size(); j++) {
          Edge e = group.get(forward ? j : group.size() - 1 - j);
          Edge o = e.source() == nodes[v] ? e : partner[e.index()];
          if (o != null) {
            rank[o.index()] = r++;
          }
        }
      }
      for (EdgeCursor ec = nodes[v].outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (rank[e.index()] < 0) {
          rank[e.index()] = r++;
          Edge o = partner[e.index()];
          if (o != null && o.source() == nodes[v] && rank[o.index()] < 0) {
            rank[o.index()] = r++;
          }
        }
      }
      nodes[v].sortOutEdges(new Comparator<Edge>() {
        public int compare(Edge a, Edge b) {
          return rank[a.index()] - rank[b.index()];
        }
      });
    }
    graph.update();
    return true;
  }

  public EdgeList getResult() {
    return result;
  }

  /** Whether the graph of the embedding is planar; the graph stays as it is. */
  public boolean isLayoutable(LabelLayoutGraph graph) {
    NodeComparator g = graph.getGraph();
    prepare(g.nodeCount(), links(graph, new Edge[g.edgeCount()]), false);
    return test();
  }

  /**
   * One edge of each pair of reverse edges (and every edge without a reverse); partner gets the
   * reverse of each listed edge by index.
   */
  private static List<Edge> links(LabelLayoutGraph graph, Edge[] partner) {
    NodeComparator g = graph.getGraph();
    boolean[] seen = new boolean[g.edgeCount()];
    List<Edge> links = new ArrayList<Edge>();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (seen[e.index()]) {
        continue;
      }
      seen[e.index()] = true;
      Edge r = graph.getReverse(e);
      if (r != null && r != e && g.contains(r) && !seen[r.index()] && r.source() == e.target()
          && r.target() == e.source()) {
        seen[r.index()] = true;
        partner[e.index()] = r;
        partner[r.index()] = e;
      }
      links.add(e);
    }
    return links;
  }

  /**
   * Builds the simple graph of the given edges: self-loops are dropped, parallel edges share one
   * simple edge (kept in groups when keepGroups is set).
   */
  private void prepare(int n, List<Edge> edges, boolean keepGroups) {
    nodeCount = n;
    Map<Long, Integer> simple = new HashMap<Long, Integer>();
    groups = keepGroups ? new ArrayList<List<Edge>>() : null;
    int[] a = new int[edges.size()];
    int[] b = new int[edges.size()];
    int[] degree = new int[n];
    int m = 0;
    for (Edge e : edges) {
      int s = Math.min(e.source().index(), e.target().index());
      int t = Math.max(e.source().index(), e.target().index());
      if (s == t) {
        continue;
      }
      Long key = Long.valueOf((long) s * n + t);
      Integer k = simple.get(key);
      if (k == null) {
        k = Integer.valueOf(m);
        simple.put(key, k);
        a[m] = s;
        b[m] = t;
        degree[s]++;
        degree[t]++;
        m++;
        if (keepGroups) {
          groups.add(new ArrayList<Edge>());
        }
      }
      if (keepGroups) {
        groups.get(k.intValue()).add(e);
      }
    }
    edgeCount = m;
    end1 = a;
    end2 = b;
    incident = new int[n][];
    for (int v = 0; v < n; v++) {
      incident[v] = new int[degree[v]];
      degree[v] = 0;
    }
    for (int k = 0; k < m; k++) {
      incident[a[k]][degree[a[k]]++] = k;
      incident[b[k]][degree[b[k]]++] = k;
    }
  }

  /** Orients the simple graph and tests it. */
  private boolean test() {
    if (nodeCount > 2 && edgeCount > 3 * nodeCount - 6) {
      return false;
    }
    orient();
    for (int v = 0; v < nodeCount; v++) {
      sortOut(v);
    }
    ref = new int[edgeCount];
    Arrays.fill(ref, -1);
    side = new int[edgeCount];
    Arrays.fill(side, 1);
    lowptEdge = new int[edgeCount];
    stackBottom = new Pair[edgeCount];
    stack = new ArrayList<Pair>();
    int[] pos = new int[nodeCount];
    int[] path = new int[nodeCount];
    for (int root : roots) {
      int top = 0;
      path[top++] = root;
      while (top > 0) {
        int v = path[top - 1];
        if (pos[v] < outCount[v]) {
          int ei = out[v][pos[v]];
          int w = head[ei];
          stackBottom[ei] = top();
          if (ei == parentEdge[w]) {
            path[top++] = w;
            continue;
          }
          lowptEdge[ei] = ei;
          Pair p = new Pair();
          p.rLow = p.rHigh = ei;
          stack.add(p);
          if (!integrate(v, pos[v]++, ei)) {
            return false;
          }
        } else {
          top--;
          int e = parentEdge[v];
          if (e >= 0) {
            int u = tail[e];
            trim(u);
            if (lowpt[e] < height[u]) {
              Pair p = top();
              int hl = p.lHigh;
              int hr = p.rHigh;
              ref[e] = hl >= 0 && (hr < 0 || lowpt[hl] > lowpt[hr]) ? hl : hr;
            }
            if (!integrate(u, pos[u]++, e)) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /** Depth-first orientation with heights, lowpoints and nesting depths. */
  private void orient() {
    int n = nodeCount;
    int m = edgeCount;
    tail = new int[m];
    head = new int[m];
    Arrays.fill(tail, -1);
    lowpt = new int[m];
    lowpt2 = new int[m];
    nesting = new int[m];
    height = new int[n];
    Arrays.fill(height, -1);
    parentEdge = new int[n];
    Arrays.fill(parentEdge, -1);
    out = new int[n][];
    outCount = new int[n];
    for (int v = 0; v < n; v++) {
      out[v] = new int[incident[v].length];
    }
    roots = new ArrayList<Integer>();
    int[] pos = new int[n];
    int[] path = new int[n];
    for (int s = 0; s < n; s++) {
      if (height[s] >= 0) {
        continue;
      }
      height[s] = 0;
      roots.add(Integer.valueOf(s));
      int top = 0;
      path[top++] = s;
      while (top > 0) {
        int v = path[top - 1];
        if (pos[v] < incident[v].length) {
          int k = incident[v][pos[v]++];
          if (tail[k] >= 0) {
            continue;
          }
          int w = end1[k] == v ? end2[k] : end1[k];
          tail[k] = v;
          head[k] = w;
          out[v][outCount[v]++] = k;
          lowpt[k] = lowpt2[k] = height[v];
          if (height[w] < 0) {
            parentEdge[w] = k;
            height[w] = height[v] + 1;
            path[top++] = w;
          } else {
            lowpt[k] = height[w];
            finishEdge(k);
          }
        } else {
          top--;
          if (parentEdge[v] >= 0) {
            finishEdge(parentEdge[v]);
          }
        }
      }
    }
  }

  /** Nesting depth of k, and the lowpoints of the tree edge above it. */
  private void finishEdge(int k) {
    int v = tail[k];
    nesting[k] = 2 * lowpt[k] + (lowpt2[k] < height[v] ? 1 : 0);
    int e = parentEdge[v];
    if (e < 0) {
      return;
    }
    if (lowpt[k] < lowpt[e]) {
      lowpt2[e] = Math.min(lowpt[e], lowpt2[k]);
      lowpt[e] = lowpt[k];
    } else if (lowpt[k] > lowpt[e]) {
      lowpt2[e] = Math.min(lowpt2[e], lowpt[k]);
    } else {
      lowpt2[e] = Math.min(lowpt2[e], lowpt2[k]);
    }
  }

  /** Orders the edges leaving v by nesting depth. */
  private void sortOut(int v) {
    long[] keys = new long[outCount[v]];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = ((long) nesting[out[v][i]] << 32) | out[v][i];
    }
    Arrays.sort(keys);
    for (int i = 0; i < keys.length; i++) {
      out[v][i] = (int) keys[i];
    }
  }

  /** Adds the return edges of ei, the i-th edge leaving v, to the constraints. */
  private boolean integrate(int v, int i, int ei) {
    if (lowpt[ei] < height[v]) {
      if (i == 0) {
        lowptEdge[parentEdge[v]] = lowptEdge[ei];
      } else {
        return addConstraints(ei, parentEdge[v]);
      }
    }
    return true;
  }

  private boolean addConstraints(int ei, int e) {
    Pair p = new Pair();
    do {
      Pair q = stack.remove(stack.size() - 1);
      if (!q.leftEmpty()) {
        q.swap();
      }
      if (!q.leftEmpty()) {
        return false;
      }
      if (lowpt[q.rLow] > lowpt[e]) {
        if (p.rightEmpty()) {
          p.rHigh = q.rHigh;
        } else {
          ref[p.rLow] = q.rHigh;
        }
        p.rLow = q.rLow;
      } else {
        ref[q.rLow] = lowptEdge[e];
      }
    } while (top() != stackBottom[ei]);
    while (top() != null && (conflicting(top().lLow, top().lHigh, ei)
        || conflicting(top().rLow, top().rHigh, ei))) {
      Pair q = stack.remove(stack.size() - 1);
      if (conflicting(q.rLow, q.rHigh, ei)) {
        q.swap();
      }
      if (conflicting(q.rLow, q.rHigh, ei)) {
        return false;
      }
      if (p.rLow >= 0) {
        ref[p.rLow] = q.rHigh;
      }
      if (q.rLow >= 0) {
        p.rLow = q.rLow;
      }
      if (p.leftEmpty()) {
        p.lHigh = q.lHigh;
      } else {
        ref[p.lLow] = q.lHigh;
      }
      p.lLow = q.lLow;
    }
    if (!p.leftEmpty() || !p.rightEmpty()) {
      stack.add(p);
    }
    return true;
  }

  private boolean conflicting(int low, int high, int b) {
    return (low >= 0 || high >= 0) && lowpt[high] > lowpt[b];
  }

  /** Drops the back edges that end at u from the conflict pairs. */
  private void trim(int u) {
    while (top() != null && lowest(top()) == height[u]) {
      Pair p = stack.remove(stack.size() - 1);
      if (p.lLow >= 0) {
        side[p.lLow] = -1;
      }
    }
    Pair p = top();
    if (p == null) {
      return;
    }
    while (p.lHigh >= 0 && head[p.lHigh] == u) {
      p.lHigh = ref[p.lHigh];
    }
    if (p.lHigh < 0 && p.lLow >= 0) {
      ref[p.lLow] = p.rLow;
      side[p.lLow] = -1;
      p.lLow = -1;
    }
    while (p.rHigh >= 0 && head[p.rHigh] == u) {
      p.rHigh = ref[p.rHigh];
    }
    if (p.rHigh < 0 && p.rLow >= 0) {
      ref[p.rLow] = p.lLow;
      side[p.rLow] = -1;
      p.rLow = -1;
    }
  }

  private int lowest(Pair p) {
    if (p.leftEmpty()) {
      return lowpt[p.rLow];
    }
    if (p.rightEmpty()) {
      return lowpt[p.lLow];
    }
    return Math.min(lowpt[p.lLow], lowpt[p.rLow]);
  }

  private Pair top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  /** The final side of e, resolving the chain of references below it. */
  private int sign(int e, int[] chain) {
    int length = 0;
    for (int x = e; ref[x] >= 0; x = ref[x]) {
      chain[length++] = x;
    }
    for (int i = length - 1; i >= 0; i--) {
      int x = chain[i];
      side[x] *= side[ref[x]];
      ref[x] = -1;
    }
    return side[e];
  }

  /** Builds the cyclic order of the half edges around each node of a tested graph. */
  private void embed() {
    int[] chain = new int[edgeCount];
    for (int k = 0; k < edgeCount; k++) {
      nesting[k] *= sign(k, chain);
    }
    first = new int[nodeCount];
    Arrays.fill(first, -1);
    next = new int[2 * edgeCount];
    prev = new int[2 * edgeCount];
    for (int v = 0; v < nodeCount; v++) {
      sortOut(v);
      for (int i = 0; i < outCount[v]; i++) {
        insertBefore(v, first[v], 2 * out[v][i]);
      }
    }
    int[] leftRef = new int[nodeCount];
    int[] rightRef = new int[nodeCount];
    int[] pos = new int[nodeCount];
    int[] path = new int[nodeCount];
    for (int root : roots) {
      int top = 0;
      path[top++] = root;
      while (top > 0) {
        int v = path[top - 1];
        if (pos[v] == outCount[v]) {
          top--;
          continue;
        }
        int ei = out[v][pos[v]++];
        int w = head[ei];
        if (ei == parentEdge[w]) {
          insertBefore(w, first[w], 2 * ei + 1);
          first[w] = 2 * ei + 1;
          leftRef[v] = rightRef[v] = 2 * ei;
          path[top++] = w;
        } else if (side[ei] == 1) {
          insertBefore(w, next[rightRef[w]], 2 * ei + 1);
        } else {
          insertBefore(w, leftRef[w], 2 * ei + 1);
          leftRef[w] = 2 * ei + 1;
        }
      }
    }
  }

  /** Puts half edge d before ref in the cyclic order at v (as the first one when v has none). */
  private void insertBefore(int v, int ref, int d) {
    if (ref < 0) {
      first[v] = next[d] = prev[d] = d;
      return;
    }
    int p = prev[ref];
    next[p] = d;
    prev[d] = p;
    next[d] = ref;
    prev[ref] = d;
  }

  /** A conflict pair: two intervals of back edges, each given by its lowest and highest edge. */
  private static final class Pair {
    int lLow = -1;
    int lHigh = -1;
    int rLow = -1;
    int rHigh = -1;

    boolean leftEmpty() {
      return lLow < 0 && lHigh < 0;
    }

    boolean rightEmpty() {
      return rLow < 0 && rHigh < 0;
    }

    void swap() {
      int low = lLow;
      int high = lHigh;
      lLow = rLow;
      lHigh = rHigh;
      rLow = low;
      rHigh = high;
    }
  }
}
