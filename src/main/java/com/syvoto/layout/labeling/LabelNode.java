/*
 * Placer of the edge label layout: turns the orthogonal shape of a label layout context into
 * coordinates. Starting from the first edge, it gives every edge the direction it leaves its
 * source in (the next edge around a node turns by the edge's order in quarter turns, an edge's
 * reverse leaves in the opposite of the edge's last direction) and walks each bend string ('<'
 * turns left, '>' right). Every segment then ties its ends to one line (same y for a horizontal
 * segment, same x for a vertical one) and keeps them apart by at least its length: half of each
 * node end's size plus the spacing (plus gapX on horizontal, labelGap at label nodes, the edge's
 * minimum in spacing units on its first segment, and the node's value under NODE_DP_KEY). The
 * coordinates are the longest paths over these constraints; node centers and edge paths are
 * written to the graph when it is a GraphData. Constraints that close a cycle are dropped.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.GraphData;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LabelNode implements LabelPlacer {
  /** Node key: an int per node, a lower bound of the length of the segments at the node. */
  static final TypedKey2<Object> NODE_DP_KEY = new TypedKey2<Object>(LabelNode.class, "NODE_DP_KEY");
  static final TypedKey2<Object> VALUE_KEY = NODE_DP_KEY;

  private int spacing = 20;
  private int gapX;
  private int labelGap;
  private int routing = 2;
  private boolean enabled = true;
  private LabelLayoutContext context;
  private int labelCount;

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public void setGapX(int gapX) {
    this.gapX = gapX;
  }

  public void setLabelGap(int labelGap) {
    this.labelGap = labelGap;
  }

  /** 0 draws the edges straight between the node centers; any other value writes the bends. */
  public void setRouting(int routing) {
    this.routing = routing;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** The label nodes of the context given to prepare. */
  public int labelCount() {
    return labelCount;
  }

  @Override
  public void begin(int spacing) {
    if (spacing > 0) {
      this.spacing = spacing;
    }
  }

  @Override
  public void prepare(LabelLayoutContext context) {
    this.context = context;
    labelCount = 0;
    for (NodeCursor nc = context.getGraph().nodes(); nc.ok(); nc.next()) {
      if (context.isLabelNode(nc.node())) {
        labelCount++;
      }
    }
  }

  @Override
  public void place() {
    if (!enabled || context == null || context.getGraph().nodeCount() == 0) {
      return;
    }
    NodeComparator g = context.getGraph();
    Map<Edge, Integer> dir = directions(g);
    Node[] byIndex = new Node[g.nodeCount()];
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      byIndex[nc.node().index()] = nc.node();
    }
    Axis xs = new Axis(g.nodeCount());
    Axis ys = new Axis(g.nodeCount());
    Map<Edge, int[]> bendsOf = new HashMap<Edge, int[]>();
    EdgeMap2 nodeValues = g.getDataProvider(NODE_DP_KEY);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge rev = context.getOpposite(e);
      if (e.isSelfLoop() || (rev != null && rev.index() < e.index() && g.contains(rev))) {
        continue;
      }
      String text = context.getOrientation(e);
      int turns = 0;
      for (int i = 0; i < text.length(); i++) {
        turns += text.charAt(i) == '<' || text.charAt(i) == '>' ? 1 : 0;
      }
      int[] pts = new int[turns + 2];
      pts[0] = e.source().index();
      for (int i = 1; i <= turns; i++) {
        pts[i] = xs.addPoint();
        ys.addPoint();
      }
      pts[turns + 1] = e.target().index();
      bendsOf.put(e, pts);
      Integer d0 = dir.get(e);
      int d = d0 == null ? 1 : d0.intValue();
      int seg = 0;
      for (int i = 0; i <= text.length(); i++) {
        if (i < text.length() && text.charAt(i) != '<' && text.charAt(i) != '>') {
          continue;
        }
        int a = pts[seg];
        int b = pts[seg + 1];
        int len = spacing + (d % 2 == 1 ? gapX : 0);
        if (seg == 0) {
          len = Math.max(len, context.minimum(e) * spacing) + half(g, e.source(), d, nodeValues);
        }
        if (seg == turns) {
          len += half(g, e.target(), d, nodeValues);
        }
        if ((seg == 0 && context.isLabelNode(e.source())) || (seg == turns && context.isLabelNode(e.target()))) {
          len += labelGap;
        }
        if (d % 2 == 1) {
          ys.same(a, b);
          xs.require(d == 1 ? a : b, d == 1 ? b : a, len);
        } else {
          xs.same(a, b);
          ys.require(d == 2 ? a : b, d == 2 ? b : a, len);
        }
        seg++;
        if (i < text.length()) {
          d = (d + (text.charAt(i) == '>' ? 1 : 3)) % 4;
        }
      }
    }
    int[] x = xs.solve();
    int[] y = ys.solve();
    if (!(g instanceof GraphData)) {
      return;
    }
    GraphData graph = (GraphData) g;
    for (Node n : byIndex) {
      graph.setCenterXY(n, x[n.index()], y[n.index()]);
    }
    for (Map.Entry<Edge, int[]> entry : bendsOf.entrySet()) {
      int[] pts = entry.getValue();
      List<Object> path = new ArrayList<Object>();
      for (int i = 0; i < pts.length; i++) {
        if (routing != 0 || i == 0 || i == pts.length - 1) {
          path.add(new Point(x[pts[i]], y[pts[i]]));
        }
      }
      graph.setPath(entry.getKey(), new PointPath(path));
      Edge rev = context.getOpposite(entry.getKey());
      if (rev != null && g.contains(rev)) {
        List<Object> back = new ArrayList<Object>(path);
        java.util.Collections.reverse(back);
        graph.setPath(rev, new PointPath(back));
      }
    }
  }

  /** Half the size of node n along direction d, at least its value under NODE_DP_KEY. */
  private static int half(NodeComparator g, Node n, int d, EdgeMap2 values) {
    int h = 0;
    if (g instanceof GraphData) {
      GraphData graph = (GraphData) g;
      h = (int) Math.ceil((d % 2 == 1 ? graph.getWidth(n) : graph.getHeight(n)) / 2);
    }
    return values != null ? Math.max(h, values.asInt(n)) : h;
  }

  /**
   * The direction (0 north, 1 east, 2 south, 3 west) each edge leaves its source in, found from
   * the first edge of each component on.
   */
  private Map<Edge, Integer> directions(NodeComparator g) {
    Map<Edge, Integer> dir = new HashMap<Edge, Integer>();
    ArrayDeque<Edge> queue = new ArrayDeque<Edge>();
    for (EdgeCursor start = g.edges(); start.ok(); start.next()) {
      if (dir.containsKey(start.edge())) {
        continue;
      }
      set(dir, queue, start.edge(), context.getPortSide(start.edge()).getIndex() & 3);
      while (!queue.isEmpty()) {
        Edge e = queue.poll();
        int d = dir.get(e).intValue();
        Edge rev = context.getOpposite(e);
        if (rev != null && g.contains(rev)) {
          set(dir, queue, rev, (lastDirection(d, context.getOrientation(e)) + 2) % 4);
        }
        Edge next = e.nextOutEdge() != null ? e.nextOutEdge() : e.source().firstOutEdge();
        if (next != e) {
          set(dir, queue, next, (d + Math.max(1, context.stateOf(e).order)) % 4);
        }
      }
    }
    return dir;
  }

  private static void set(Map<Edge, Integer> dir, ArrayDeque<Edge> queue, Edge e, int d) {
    if (!dir.containsKey(e)) {
      dir.put(e, Integer.valueOf(d));
      queue.add(e);
    }
  }

  private static int lastDirection(int d, String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      d = c == '>' ? (d + 1) % 4 : c == '<' ? (d + 3) % 4 : d;
    }
    return d;
  }

  /** One axis: points tied into classes of equal coordinate, and distances between classes. */
  private static final class Axis {
    private int[] parent;
    private int size;
    private final List<int[]> constraints = new ArrayList<int[]>();

    Axis(int points) {
      parent = new int[Math.max(points, 4)];
      for (int i = 0; i < points; i++) {
        parent[i] = i;
      }
      size = points;
    }

    int addPoint() {
      if (size == parent.length) {
        parent = Arrays.copyOf(parent, size * 2);
      }
      parent[size] = size;
      return size++;
    }

    int find(int a) {
      while (parent[a] != a) {
        parent[a] = parent[parent[a]];
        a = parent[a];
      }
      return a;
    }

    void same(int a, int b) {
      parent[find(a)] = find(b);
    }

    void require(int first, int second, int distance) {
      constraints.add(new int[] {first, second, distance});
    }

    /** Longest paths from 0; relaxation stops after as many rounds as there are points. */
    int[] solve() {
      int[] pos = new int[size];
      List<int[]> kept = new ArrayList<int[]>();
      for (int[] c : constraints) {
        int a = find(c[0]);
        int b = find(c[1]);
        if (a != b && !reaches(kept, b, a)) {
          kept.add(new int[] {a, b, c[2]});
        }
      }
      for (int round = 0; round < size; round++) {
        boolean changed = false;
        for (int[] c : kept) {
          int a = find(c[0]);
          int b = find(c[1]);
          if (a != b && pos[b] < pos[a] + c[2]) {
            pos[b] = pos[a] + c[2];
            changed = true;
          }
        }
        if (!changed) {
          break;
        }
      }
      int[] result = new int[size];
      for (int i = 0; i < size; i++) {
        result[i] = pos[find(i)];
      }
      return result;
    }

    private boolean reaches(List<int[]> edges, int from, int to) {
      boolean[] seen = new boolean[size];
      ArrayDeque<Integer> stack = new ArrayDeque<Integer>();
      stack.push(from);
      seen[from] = true;
      while (!stack.isEmpty()) {
        int v = stack.pop();
        if (v == to) {
          return true;
        }
        for (int[] e : edges) {
          if (e[0] == v && !seen[e[1]]) {
            seen[e[1]] = true;
            stack.push(e[1]);
          }
        }
      }
      return false;
    }
  }
}
