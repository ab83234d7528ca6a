/*
 * Static structure tests and traversals on graphs: connected parts (count), reachability
 * (markReachable), and the simple, series-parallel and outerplanar tests. The last two work on
 * the underlying undirected simple graph and reduce it step by step: series-parallel graphs
 * (no K4 minor) vanish when nodes of degree at most two are removed one by one, their two
 * neighbours being joined; outerplanar graphs vanish under the same removals when, in addition,
 * no joining edge is needed on both of its sides while other edges remain around it. The edges
 * of a spanning forest (collectPrimaryEdges) and the others (collectSecondaryEdges) complete it.
 */
package com.syvoto.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Graph structure tests.
 */
public final class PortCounter {
  private PortCounter() {
  }

  /**
   * Writes the index of its connected part (edges taken undirected) into compMap for each node,
   * numbering the parts from 0, and returns the number of parts.
   */
  public static int count(NodeComparator graph, DataMap compMap) {
    final boolean[] visited = new boolean[graph.nodeCount()];
    int parts = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      if (visited[n.index()]) {
        continue;
      }
      final ArrayDeque<Node> stack = new ArrayDeque<Node>();
      stack.push(n);
      visited[n.index()] = true;
      while (!stack.isEmpty()) {
        final Node v = stack.pop();
        compMap.setInt(v, parts);
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          final Node w = ec.edge().opposite(v);
          if (!visited[w.index()]) {
            visited[w.index()] = true;
            stack.push(w);
          }
        }
      }
      parts++;
    }
    return parts;
  }

  /**
   * Marks in visited (by node index) every node reachable from start, following edges only from
   * source to target when directed is set. If visitedEdges is not null, the edges walked are
   * marked in it by edge index. Nodes already marked are not entered again.
   */
  public static void markReachable(NodeComparator graph, Node start, boolean directed,
      boolean[] visited, boolean[] visitedEdges) {
    final ArrayDeque<Node> stack = new ArrayDeque<Node>();
    if (visited[start.index()]) {
      return;
    }
    visited[start.index()] = true;
    stack.push(start);
    while (!stack.isEmpty()) {
      final Node v = stack.pop();
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        enter(e, e.target(), visited, visitedEdges, stack);
      }
      if (!directed) {
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          enter(e, e.source(), visited, visitedEdges, stack);
        }
      }
    }
  }

  private static void enter(Edge e, Node w, boolean[] visited, boolean[] visitedEdges,
      ArrayDeque<Node> stack) {
    if (visitedEdges != null) {
      visitedEdges[e.index()] = true;
    }
    if (!visited[w.index()]) {
      visited[w.index()] = true;
      stack.push(w);
    }
  }

  /**
   * Returns whether the graph has no self-loops and no two edges with the same source and target.
   */
  public static boolean isSimple(NodeComparator graph) {
    final Set<Long> seen = new HashSet<Long>();
    final long n = graph.nodeCount();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      if (e.isSelfLoop() || !seen.add(e.source().index() * n + e.target().index())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether the underlying undirected graph is series-parallel, i.e. has no K4 minor.
   */
  public static boolean isSeriesParallel(NodeComparator graph) {
    return reduce(graph, false);
  }

  /**
   * Returns whether the graph can be drawn in the plane with all nodes on the outer face.
   */
  public static boolean isOuterplanar(NodeComparator graph) {
    return reduce(graph, true);
  }

  /**
   * Removes nodes of degree at most two from the underlying simple graph, joining the two
   * neighbours of a removed node. For the outerplanar test a joining edge may be needed at most
   * once while it still closes a cycle; it lies on the outer face from then on. Returns whether
   * the graph vanishes.
   */
  private static boolean reduce(NodeComparator graph, boolean outerplanar) {
    final int n = graph.nodeCount();
    final List<Set<Integer>> adj = new ArrayList<Set<Integer>>(n);
    for (int i = 0; i < n; i++) {
      adj.add(new HashSet<Integer>());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final int s = ec.edge().source().index();
      final int t = ec.edge().target().index();
      if (s != t) {
        adj.get(s).add(t);
        adj.get(t).add(s);
      }
    }
    // edges known to lie on the outer face, as s * n + t with s < t
    final Set<Long> outer = new HashSet<Long>();
    final boolean[] removed = new boolean[n];
    final ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
    for (int v = 0; v < n; v++) {
      if (adj.get(v).size() <= 2) {
        queue.add(v);
      }
    }
    int left = n;
    while (!queue.isEmpty()) {
      final int v = queue.poll();
      final Set<Integer> nv = adj.get(v);
      if (removed[v] || nv.size() > 2) {
        continue;
      }
      removed[v] = true;
      left--;
      final Integer[] ends = nv.toArray(new Integer[0]);
      for (int k = 0; k < ends.length; k++) {
        adj.get(ends[k]).remove(v);
      }
      nv.clear();
      if (ends.length == 2) {
        final int u = ends[0];
        final int w = ends[1];
        final long key = Math.min(u, w) * (long) n + Math.max(u, w);
        if (!adj.get(u).add(w)) {
          if (outerplanar && !outer.add(key)) {
            // the edge is now outer on both sides: fine only if nothing else joins u and w
            adj.get(u).remove(w);
            adj.get(w).remove(u);
            if (connected(adj, u, w)) {
              return false;
            }
          }
        } else {
          adj.get(w).add(u);
          outer.add(key);
        }
      }
      for (int k = 0; k < ends.length; k++) {
        if (adj.get(ends[k]).size() <= 2) {
          queue.add(ends[k]);
        }
      }
    }
    return left == 0;
  }

  private static boolean connected(List<Set<Integer>> adj, int u, int w) {
    final Set<Integer> seen = new HashSet<Integer>();
    final ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
    stack.push(u);
    seen.add(u);
    while (!stack.isEmpty()) {
      final int v = stack.pop();
      if (v == w) {
        return true;
      }
      for (Integer x : adj.get(v)) {
        if (seen.add(x)) {
          stack.push(x);
        }
      }
    }
    return false;
  }

  /**
   * Splits the edges into biconnected components (edges taken undirected): writes the component
   * index, from 0, into edgeIndices for each edge (-1 for self-loops) and returns the number of
   * components. In nodeMarks it sets true for the nodes that stand apart from the components: the
   * articulation points, which join two or more components, and the nodes without any other edge
   * than self-loops; false for all others.
   */
  public static int computeComponents(NodeComparator graph, EdgeMap edgeIndices, DataMap nodeMarks) {
    int n = graph.nodeCount();
    int[] disc = new int[n];
    int[] low = new int[n];
    int time = 1;
    int count = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      edgeIndices.setInt(ec.edge(), -1);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      nodeMarks.setBool(nc.node(), false);
    }
    ArrayDeque<Edge> edgeStack = new ArrayDeque<Edge>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node root = nc.node();
      if (disc[root.index()] != 0) {
        continue;
      }
      disc[root.index()] = low[root.index()] = time++;
      int rootChildren = 0;
      ArrayDeque<Object[]> frames = new ArrayDeque<Object[]>();
      frames.push(new Object[] {root, root.edges(), null});
      while (!frames.isEmpty()) {
        Object[] f = frames.peek();
        Node v = (Node) f[0];
        EdgeCursor cursor = (EdgeCursor) f[1];
        if (cursor.ok()) {
          Edge e = cursor.edge();
          cursor.next();
          if (e == f[2] || e.isSelfLoop()) {
            continue;
          }
          Node w = e.opposite(v);
          if (disc[w.index()] == 0) {
            edgeStack.push(e);
            disc[w.index()] = low[w.index()] = time++;
            frames.push(new Object[] {w, w.edges(), e});
          } else if (disc[w.index()] < disc[v.index()]) {
            edgeStack.push(e);
            low[v.index()] = Math.min(low[v.index()], disc[w.index()]);
          }
          continue;
        }
        frames.pop();
        Edge parentEdge = (Edge) f[2];
        if (parentEdge == null) {
          continue;
        }
        Node u = parentEdge.opposite(v);
        low[u.index()] = Math.min(low[u.index()], low[v.index()]);
        if (low[v.index()] >= disc[u.index()]) {
          Edge top;
          do {
            top = edgeStack.pop();
            edgeIndices.setInt(top, count);
          } while (top != parentEdge);
          count++;
          if (u == root) {
            rootChildren++;
          } else {
            nodeMarks.setBool(u, true);
          }
        }
      }
      nodeMarks.setBool(root, rootChildren != 1);
    }
    return count;
  }

  /**
   * Returns for each component index from 0 to count - 1 the list of its edges, in graph order.
   */
  public static EdgeList[] componentEdgeLists(NodeComparator graph, EdgeMap2 edgeIndices, int count) {
    EdgeList[] lists = new EdgeList[count];
    for (int i = 0; i < count; i++) {
      lists[i] = new EdgeList();
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      int index = edgeIndices.asInt(ec.edge());
      if (index >= 0) {
        lists[index].add(ec.edge());
      }
    }
    return lists;
  }

  /**
   * The edges of a spanning forest of the graph (edges taken undirected, found depth first from
   * the nodes in order; self-loops never belong to it).
   */
  public static EdgeList collectPrimaryEdges(NodeComparator graph) {
    EdgeList result = new EdgeList();
    boolean[] seen = new boolean[graph.nodeCount()];
    ArrayDeque<Node> stack = new ArrayDeque<Node>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (seen[nc.node().index()]) {
        continue;
      }
      seen[nc.node().index()] = true;
      stack.push(nc.node());
      while (!stack.isEmpty()) {
        Node v = stack.pop();
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
          Node w = ec.edge().opposite(v);
          if (!seen[w.index()]) {
            seen[w.index()] = true;
            result.add(ec.edge());
            stack.push(w);
          }
        }
      }
    }
    return result;
  }

  /**
   * The edges not in the spanning forest collectPrimaryEdges gives.
   */
  public static EdgeList collectSecondaryEdges(NodeComparator graph) {
    Set<Edge> primary = new HashSet<Edge>();
    for (EdgeCursor ec = collectPrimaryEdges(graph).cursor(); ec.ok(); ec.next()) {
      primary.add(ec.edge());
    }
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!primary.contains(ec.edge())) {
        result.add(ec.edge());
      }
    }
    return result;
  }
}
