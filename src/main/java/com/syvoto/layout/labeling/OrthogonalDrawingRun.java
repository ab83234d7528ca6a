/*
 * One run of the orthogonal layout on a GraphData, driven step by step: the graph is planarized
 * (a planar part is kept by incremental planarity tests, every other edge is put back along a
 * shortest path through the faces, with a dummy node at each edge it crosses), embedded by the
 * left-right test (LayoutCore) with the largest face outside, given its bends and angles by
 * RoutingPass and its coordinates by LabelNode. When a node has more than four edges, BendRouter
 * first turns every such node into a cycle of ports, one per edge, which the bend pass draws as
 * a box with a port on each side, and afterwards boxes the node around its ports (the other
 * nodes keep their size). LabelNode keeps only the segment lengths, so before that the
 * coordinates are redone on the grid: points tied by a segment keep one line, the faces are cut
 * into rectangles to find an order without crossings, and each line is moved as near to the start
 * as the lines it meets allow. Last the dummy nodes are removed and every original edge gets the
 * path of its chain.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;
import com.syvoto.layout.core.GraphData;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrthogonalDrawingRun {
  private final int grid;
  private final int nodeDistance;
  private final int nodeEdgeDistance;
  private final int edgeDistance;

  /**
   * grid: the spacing of the rows and columns; the free space kept between two node boxes
   * (nodeDistance), a node box and a segment (nodeEdgeDistance), and two segments (edgeDistance).
   */
  public OrthogonalDrawingRun(int grid, int nodeDistance, int nodeEdgeDistance, int edgeDistance) {
    this.grid = Math.max(1, grid);
    this.nodeDistance = nodeDistance;
    this.nodeEdgeDistance = nodeEdgeDistance;
    this.edgeDistance = edgeDistance;
  }

  public void run(GraphData graph) {
    List<Edge> hidden = new ArrayList<Edge>();
    for (Edge e : graph.getEdgeArray()) {
      if (e.isSelfLoop()) {
        graph.hideEdge(e);
        hidden.add(e);
      }
    }
    Node[] originalNodes = graph.getNodeArray();
    Map<Edge, List<Edge>> chains = planarize(graph);

    LabelLayoutGraph lg = new LabelLayoutGraph(graph);
    List<Edge> reverses = addReverses(graph, lg);
    new LayoutCore().layout(lg);
    DummyNode outer = null;
    for (EdgeRouteCursor fc = lg.routeCursor(); fc.ok(); fc.next()) {
      if (outer == null || fc.current().size() > outer.size()) {
        outer = fc.current();
      }
    }
    lg.setSentinel(outer);
    BendRouter router = null;
    for (NodeCursor nc = graph.nodes(); nc.ok() && router == null; nc.next()) {
      if (nc.node().outDegree() > 4) {
        // nodes of degree above four become a cycle of port nodes, one per edge
        router = new BendRouter();
        router.setSpacing(grid);
        router.attach(lg);
        router.route();
        lg = router.getResult();
        lg.setSentinel(lg.getDummy(router.copyOf(outer.firstEdge())));
      }
    }
    LabelLayoutContext context = new LabelLayoutContext(lg);
    RoutingPass pass = new RoutingPass();
    pass.setContext(context);
    pass.setFlag(router == null);
    if (router != null) {
      keepPortsOnBoxes(graph, router, pass);
    }
    pass.run();
    LabelNode placer = new LabelNode();
    placer.begin(grid);
    placer.prepare(context);
    placer.place();
    toGrid(lg);
    if (router != null) {
      Map<Node, double[]> sizes = new HashMap<Node, double[]>();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        sizes.put(nc.node(), new double[] {graph.getWidth(nc.node()), graph.getHeight(nc.node())});
      }
      router.computeLayout();
      // computeLayout boxes every node around its ports; the nodes not split keep their size
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        if (n.outDegree() <= 4) {
          double x = graph.getCenterX(n);
          double y = graph.getCenterY(n);
          graph.setSize(n, sizes.get(n)[0], sizes.get(n)[1]);
          graph.setCenterXY(n, x, y);
        }
      }
    }
    for (Edge rev : reverses) {
      graph.removeEdge(rev);
    }

    // restore the original edges with the paths of their chains, then drop the dummy nodes
    Set<Node> originals = new HashSet<Node>(java.util.Arrays.asList(originalNodes));
    for (Map.Entry<Edge, List<Edge>> entry : chains.entrySet()) {
      Edge edge = entry.getKey();
      graph.restoreEdge(edge);
      List<Object> path = new ArrayList<Object>();
      for (Edge part : entry.getValue()) {
        for (Object p : graph.getFullPath(part).toList()) {
          if (path.isEmpty() || !path.get(path.size() - 1).equals(p)) {
            path.add(p);
          }
        }
      }
      graph.setPath(edge, new PointPath(path));
    }
    for (Node n : graph.getNodeArray()) {
      if (!originals.contains(n)) {
        graph.removeNode(n);
      }
    }
    for (Edge e : hidden) {
      graph.restoreEdge(e);
    }
  }

  /**
   * Sizes the routing graph of the router (copies as their nodes, ports as points) and makes the
   * pass draw every port cycle as a box: a port has a straight angle inside its box and right
   * angles outside, and a box edge bends at most once, into a convex corner (its edge on the
   * outside, a label segment of the router, cannot bend), so every side of a box holds a port.
   */
  private static void keepPortsOnBoxes(GraphData graph, BendRouter router, RoutingPass pass) {
    LabelLayoutGraph shape = router.getResult();
    GraphData routing = (GraphData) shape.getGraph();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Node v = ec.edge().source();
      boolean split = v.outDegree() > 4;
      routing.setSize(router.copyOf(ec.edge()).source(), split ? 0 : graph.getWidth(v), split ? 0 : graph.getHeight(v));
    }
    EdgeMap2 boxes = routing.getDataProvider(LayoutKeys.ROUTE_INFO);
    DataMap angles = routing.createNodeMap();
    EdgeMap limits = routing.createEdgeMap();
    for (EdgeRouteCursor fc = shape.routeCursor(); fc.ok(); fc.next()) {
      if (!boxes.asBoolean(fc.current())) {
        continue;
      }
      for (EdgeCursor ec = fc.current().edges(); ec.ok(); ec.next()) {
        limits.setInt(ec.edge(), 1);
        List<BendPath> list = new ArrayList<BendPath>();
        for (EdgeCursor out = ec.edge().source().outEdges(); out.ok(); out.next()) {
          Edge next = out.edge().nextOutEdge() != null ? out.edge().nextOutEdge() : out.edge().source().firstOutEdge();
          BendPath angle = new BendPath();
          angle.addPoint(out.edge());
          angle.setIndex(next == ec.edge() ? 1 : 0);
          list.add(angle);
        }
        angles.set(ec.edge().source(), list);
      }
    }
    EdgeMap fixed = routing.createEdgeMap();
    for (EdgeCursor ec = routing.edges(); ec.ok(); ec.next()) {
      fixed.setBool(ec.edge(), shape.isLabeled(ec.edge()));
    }
    pass.setBendMap(angles);
    pass.setSides(fixed);
    pass.setLimits(limits);
  }

  /**
   * Keeps a planar part of the graph and puts every other edge back through dummy crossing nodes.
   * Returns, for each edge replaced by a chain, the chain's edges from source to target; the
   * replaced edges are hidden.
   */
  private Map<Edge, List<Edge>> planarize(GraphData graph) {
    LayoutFacade planarity = new LayoutFacade();
    List<Edge> rest = new ArrayList<Edge>();
    Edge[] all = graph.getEdgeArray();
    for (Edge e : all) {
      graph.hideEdge(e);
    }
    for (Edge e : all) {
      graph.restoreEdge(e);
      if (!planarity.layout(graph)) {
        graph.hideEdge(e);
        rest.add(e);
      }
    }
    Map<Edge, List<Edge>> chains = new HashMap<Edge, List<Edge>>();
    Map<Edge, Edge> chainOf = new HashMap<Edge, Edge>();
    for (Edge e : rest) {
      LabelLayoutGraph lg = new LabelLayoutGraph(graph);
      List<Edge> reverses = addReverses(graph, lg);
      new LayoutCore().layout(lg);
      List<Edge> crossed = facePath(lg, e.source(), e.target(), new HashSet<Edge>(reverses));
      for (Edge rev : reverses) {
        graph.removeEdge(rev);
      }
      List<Edge> chain = new ArrayList<Edge>();
      Node from = e.source();
      for (Edge c : crossed) {
        Node dummy = graph.createNode();
        graph.setSize(dummy, 1, 1);
        Edge first = graph.createEdge(c.source(), dummy);
        Edge second = graph.createEdge(dummy, c.target());
        replace(graph, c, first, second, chains, chainOf);
        chain.add(graph.createEdge(from, dummy));
        from = dummy;
      }
      chain.add(graph.createEdge(from, e.target()));
      chains.put(e, chain);
      for (Edge part : chain) {
        chainOf.put(part, e);
      }
    }
    return chains;
  }

  /** Splits edge c of the current graph into first and second, keeping track of chains. */
  private static void replace(GraphData graph, Edge c, Edge first, Edge second,
      Map<Edge, List<Edge>> chains, Map<Edge, Edge> chainOf) {
    Edge owner = chainOf.remove(c);
    if (owner == null) {
      // an original edge of the planar part: it becomes a chain of its own and stays hidden
      owner = c;
      List<Edge> chain = new ArrayList<Edge>();
      chain.add(c);
      chains.put(c, chain);
      graph.hideEdge(c);
    } else {
      graph.removeEdge(c);
    }
    List<Edge> chain = chains.get(owner);
    int i = chain.indexOf(c);
    chain.set(i, first);
    chain.add(i + 1, second);
    chainOf.put(first, owner);
    chainOf.put(second, owner);
  }

  /** Gives every edge a reverse edge in the label layout graph and returns the reverses. */
  private static List<Edge> addReverses(GraphData graph, LabelLayoutGraph lg) {
    List<Edge> reverses = new ArrayList<Edge>();
    for (Edge e : graph.getEdgeArray()) {
      Edge rev = graph.createEdge(e.target(), e.source());
      lg.connect(e, rev);
      lg.addEdge(e);
      lg.addEdge(rev);
      reverses.add(rev);
    }
    lg.update();
    return reverses;
  }

  /**
   * The edges crossed by a shortest path through the faces from a face at source to a face at
   * target (breadth first; neighbouring faces share an edge and its reverse).
   */
  private static List<Edge> facePath(LabelLayoutGraph lg, Node source, Node target, Set<Edge> reverses) {
    Set<DummyNode> goal = new HashSet<DummyNode>();
    for (EdgeCursor ec = target.outEdges(); ec.ok(); ec.next()) {
      goal.add(lg.getDummy(ec.edge()));
    }
    Map<DummyNode, Edge> via = new HashMap<DummyNode, Edge>();
    ArrayDeque<DummyNode> queue = new ArrayDeque<DummyNode>();
    for (EdgeCursor ec = source.outEdges(); ec.ok(); ec.next()) {
      DummyNode f = lg.getDummy(ec.edge());
      if (f != null && !via.containsKey(f)) {
        via.put(f, null);
        queue.add(f);
      }
    }
    DummyNode end = null;
    while (!queue.isEmpty() && end == null) {
      DummyNode f = queue.poll();
      if (goal.contains(f)) {
        end = f;
        break;
      }
      for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
        Edge rev = lg.getReverse(ec.edge());
        DummyNode g = rev == null ? null : lg.getDummy(rev);
        if (g != null && !via.containsKey(g)) {
          via.put(g, ec.edge());
          queue.add(g);
        }
      }
    }
    List<Edge> crossed = new ArrayList<Edge>();
    for (DummyNode f = end; f != null && via.get(f) != null; f = lg.getDummy(via.get(f))) {
      Edge e = via.get(f);
      // the path crosses the original edge of the pair
      crossed.add(0, reverses.contains(e) ? lg.getReverse(e) : e);
    }
    return crossed;
  }

  /**
   * Puts the drawing on the grid, compacted. Points tied by a vertical segment share a column, by
   * a horizontal one a row. Every face is first cut into rectangles (a cut runs from a reflex
   * corner followed by two convex ones on to the side after them), so that the longest paths over
   * segments and cuts give an order without crossings; then the columns, and after them the rows,
   * are placed in that order, each as near to the start as the lines it meets in the other
   * dimension allow: the boxes, the distances and a multiple of the grid apart.
   */
  private void toGrid(LabelLayoutGraph lg) {
    GraphData graph = (GraphData) lg.getGraph();
    List<double[]> points = new ArrayList<double[]>();
    Map<Node, Integer> nodeIndex = new HashMap<Node, Integer>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      nodeIndex.put(n, points.size());
      points.add(new double[] {graph.getCenterX(n), graph.getCenterY(n), graph.getWidth(n) / 2, graph.getHeight(n) / 2});
    }
    Map<Edge, int[]> pathOf = new HashMap<Edge, int[]>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int[] back = pathOf.get(lg.getReverse(e));
      List<Object> bends = graph.getPathPoints(e).toList();
      int[] ids = new int[bends.size() + 2];
      ids[0] = nodeIndex.get(e.source());
      ids[ids.length - 1] = nodeIndex.get(e.target());
      for (int i = 1; i + 1 < ids.length; i++) {
        // an edge and its reverse share their bends
        ids[i] = back != null && back.length == ids.length ? back[ids.length - 1 - i] : points.size();
        if (ids[i] == points.size()) {
          Point p = (Point) bends.get(i - 1);
          points.add(new double[] {p.getX(), p.getY(), 0, 0});
        }
      }
      pathOf.put(e, ids);
    }
    // the points of each box (port cycle) by face
    EdgeMap2 boxes = graph.getDataProvider(LayoutKeys.ROUTE_INFO);
    Map<Integer, Integer> boxOf = new HashMap<Integer, Integer>();
    List<int[]> order = new ArrayList<int[]>();
    List<int[]> ties = new ArrayList<int[]>();
    int real = points.size();
    int face = 0;
    List<Integer> outer = null;
    int turned = 0;
    for (EdgeRouteCursor fc = lg.routeCursor(); fc.ok(); fc.next(), face++) {
      List<Integer> walk = new ArrayList<Integer>();
      for (EdgeCursor ec = fc.current().edges(); ec.ok(); ec.next()) {
        int[] ids = pathOf.get(ec.edge());
        for (int i = 0; i + 1 < ids.length; i++) {
          walk.add(ids[i]);
          if (boxes != null && boxes.asBoolean(fc.current())) {
            boxOf.put(ids[i], face);
          }
        }
      }
      if (fc.current() == lg.getSentinel()) {
        outer = walk;
      } else {
        turned = Math.max(turned, cut(points, walk, false, 2, order, ties));
      }
    }
    if (outer != null) {
      // the outer face runs the way the others do
      if (turned == 1) {
        java.util.Collections.reverse(outer);
      }
      cut(points, outer, true, 1, order, ties);
    }
    int count = points.size();
    int[] colOf = new int[count];
    int[] rowOf = new int[count];
    for (int i = 0; i < count; i++) {
      colOf[i] = i;
      rowOf[i] = i;
    }
    for (int[] ids : pathOf.values()) {
      for (int i = 0; i + 1 < ids.length; i++) {
        double[] a = points.get(ids[i]);
        double[] b = points.get(ids[i + 1]);
        if (a[0] == b[0]) {
          union(colOf, ids[i], ids[i + 1]);
        }
        if (a[1] == b[1]) {
          union(rowOf, ids[i], ids[i + 1]);
        }
        if (a[0] != b[0] || a[1] != b[1]) {
          order.add(a[0] == b[0] ? new int[] {1, a[1] < b[1] ? ids[i] : ids[i + 1], a[1] < b[1] ? ids[i + 1] : ids[i]}
              : new int[] {0, a[0] < b[0] ? ids[i] : ids[i + 1], a[0] < b[0] ? ids[i + 1] : ids[i]});
        }
      }
    }
    for (int[] t : ties) {
      union(t[0] == 0 ? colOf : rowOf, t[1], t[2]);
    }
    // half the node boxes of each line across it
    double[][] half = new double[2][count];
    for (int i = 0; i < real; i++) {
      half[0][find(colOf, i)] = Math.max(half[0][find(colOf, i)], points.get(i)[2]);
      half[1][find(rowOf, i)] = Math.max(half[1][find(rowOf, i)], points.get(i)[3]);
    }
    // the order without crossings: longest paths over the segments and the cuts
    double[][] at = new double[2][count];
    for (int round = 0; round < count; round++) {
      boolean changed = false;
      for (int[] c : order) {
        int[] parent = c[0] == 0 ? colOf : rowOf;
        int a = find(parent, c[1]);
        int b = find(parent, c[2]);
        double need = at[c[0]][a] + step(half[c[0]][a], half[c[0]][b]);
        if (a != b && at[c[0]][b] < need) {
          at[c[0]][b] = need;
          changed = true;
        }
      }
      if (!changed) {
        break;
      }
    }
    double[] x = lines(pieces(points, pathOf, boxOf, colOf, rowOf, at, 0, real), at[0], colOf);
    for (int i = 0; i < count; i++) {
      at[0][i] = x[i];
    }
    double[] y = lines(pieces(points, pathOf, boxOf, rowOf, colOf, at, 1, real), at[1], rowOf);
    for (Map.Entry<Node, Integer> entry : nodeIndex.entrySet()) {
      graph.setCenterXY(entry.getKey(), x[entry.getValue()], y[entry.getValue()]);
    }
    for (Map.Entry<Edge, int[]> entry : pathOf.entrySet()) {
      int[] ids = entry.getValue();
      List<Object> path = new ArrayList<Object>();
      for (int id : ids) {
        path.add(new Point(x[id], y[id]));
      }
      graph.setPath(entry.getKey(), new PointPath(path));
    }
  }

  /**
   * Cuts a face, given by its points in walk order, into rectangles: while a reflex corner r is
   * followed by two convex ones, a new point h on the side after them, in line with r, closes the
   * rectangle between. order gets {axis, before, after} for the cut and the halves of the side,
   * ties {axis, a, b} for points that share a column (axis 0) or a row (axis 1). Tries the walk
   * and, if passes is 2, its reverse; returns 1 if the reverse ran with the face on the right.
   */
  private static int cut(List<double[]> points, List<Integer> walk, boolean outer, int passes, List<int[]> order, List<int[]> ties) {
    List<Integer> w = new ArrayList<Integer>();
    for (int id : walk) {
      if (w.isEmpty() || !java.util.Arrays.equals(xy(points, w.get(w.size() - 1)), xy(points, id))) {
        w.add(id);
      }
    }
    while (w.size() > 1 && java.util.Arrays.equals(xy(points, w.get(0)), xy(points, w.get(w.size() - 1)))) {
      w.remove(w.size() - 1);
    }
    for (int pass = 0; pass < passes && w.size() > 1; pass++) {
      // corners {point, direction in, direction out} (0 north, 1 east, 2 south, 3 west); with the
      // face on the right a right turn is convex, a left turn reflex and a turn back two reflex ones
      List<int[]> c = new ArrayList<int[]>();
      int sum = 0;
      for (int i = 0; i < w.size(); i++) {
        int in = direction(points, w.get((i + w.size() - 1) % w.size()), w.get(i));
        int out = direction(points, w.get(i), w.get((i + 1) % w.size()));
        if (in < 0 || out < 0) {
          return 0;
        }
        if ((out - in + 4) % 4 == 2) {
          c.add(new int[] {w.get(i), in, (in + 3) % 4});
          in = (in + 3) % 4;
        }
        c.add(new int[] {w.get(i), in, out});
      }
      for (int[] corner : c) {
        sum += turn(corner) == 1 ? 1 : turn(corner) == 3 ? -1 : 0;
      }
      if (sum != (outer ? -4 : 4)) {
        java.util.Collections.reverse(w);
        continue;
      }
      for (int i = 0; i < c.size(); i++) {
        int j = nextCorner(c, i);
        int k = nextCorner(c, j);
        if (turn(c.get(i)) != 3 || turn(c.get(j)) != 1 || turn(c.get(k)) != 1) {
          continue;
        }
        int r = c.get(i)[0];
        int d = c.get(i)[1];
        int side = c.get(k)[0];
        int h = points.size();
        points.add(new double[] {Double.NaN, Double.NaN, 0, 0});
        ties.add(new int[] {d % 2 == 1 ? 1 : 0, r, h});
        ties.add(new int[] {d % 2 == 1 ? 0 : 1, side, h});
        order.add(along(d, r, h));
        order.add(along((d + 1) % 4, side, h));
        order.add(along((d + 1) % 4, h, c.get((k + 1) % c.size())[0]));
        List<int[]> rest = new ArrayList<int[]>();
        rest.add(new int[] {r, d, d});
        rest.add(new int[] {h, d, (d + 1) % 4});
        for (int m = (k + 1) % c.size(); m != i; m = (m + 1) % c.size()) {
          rest.add(c.get(m));
        }
        c = rest;
        i = -1;
      }
      return pass;
    }
    return 0;
  }

  private static double[] xy(List<double[]> points, int id) {
    return new double[] {points.get(id)[0], points.get(id)[1]};
  }

  /** The direction from point a to point b, -1 when they do not share a row or a column. */
  private static int direction(List<double[]> points, int a, int b) {
    double[] p = points.get(a);
    double[] q = points.get(b);
    if (p[0] == q[0] && p[1] != q[1]) {
      return q[1] < p[1] ? 0 : 2;
    }
    return p[1] == q[1] && p[0] != q[0] ? (q[0] > p[0] ? 1 : 3) : -1;
  }

  /** 0 straight, 1 right, 3 left. */
  private static int turn(int[] corner) {
    return (corner[2] - corner[1] + 4) % 4;
  }

  private static int nextCorner(List<int[]> c, int i) {
    int j = (i + 1) % c.size();
    while (j != i && turn(c.get(j)) == 0) {
      j = (j + 1) % c.size();
    }
    return j;
  }

  /** The order constraint of a before b going in direction d. */
  private static int[] along(int d, int a, int b) {
    return new int[] {d % 2 == 1 ? 0 : 1, d == 1 || d == 2 ? a : b, d == 1 || d == 2 ? b : a};
  }

  /**
   * What each line of axis k (0 columns, 1 rows) holds, as {from, to across, half the box along,
   * box}: its points with their node boxes, and its segments. A segment of a box (port cycle) is
   * padded by a quarter of the grid, as computeLayout boxes a node around its ports; a segment at
   * a port belongs to the port's box.
   */
  private Map<Integer, List<double[]>> pieces(List<double[]> points, Map<Edge, int[]> pathOf,
      Map<Integer, Integer> boxOf, int[] parent, int[] other, double[][] at, int k, int real) {
    Map<Integer, List<double[]>> pieces = new HashMap<Integer, List<double[]>>();
    List<double[]> all = new ArrayList<double[]>();
    for (int i = 0; i < real; i++) {
      double c = at[1 - k][find(other, i)];
      double h = points.get(i)[3 - k];
      all.add(new double[] {c - h, c + h, points.get(i)[2 + k], boxOf.containsKey(i) ? boxOf.get(i) : -1, i});
    }
    for (int[] ids : pathOf.values()) {
      for (int i = 0; i + 1 < ids.length; i++) {
        if (points.get(ids[i])[k] == points.get(ids[i + 1])[k]) {
          Integer box = boxOf.containsKey(ids[i]) ? boxOf.get(ids[i]) : boxOf.get(ids[i + 1]);
          double pad = box != null && box.equals(boxOf.get(ids[i + 1])) ? grid / 4.0 : 0;
          double a = at[1 - k][find(other, ids[i])];
          double b = at[1 - k][find(other, ids[i + 1])];
          all.add(new double[] {Math.min(a, b) - pad, Math.max(a, b) + pad, pad, box != null ? box : -1, ids[i]});
        }
      }
    }
    for (double[] piece : all) {
      int line = find(parent, (int) piece[4]);
      if (!pieces.containsKey(line)) {
        pieces.put(line, new ArrayList<double[]>());
      }
      pieces.get(line).add(piece);
    }
    return pieces;
  }

  /**
   * Coordinates along one axis of the lines (parent) holding the given pieces: in the order at, a
   * line keeps to every line before it the distance its pieces need from the pieces they meet
   * across; pieces of one box need only the grid.
   */
  private double[] lines(Map<Integer, List<double[]>> pieces, double[] at, int[] parent) {
    List<Integer> order = new ArrayList<Integer>(pieces.keySet());
    order.sort((a, b) -> at[a] != at[b] ? Double.compare(at[a], at[b]) : Integer.compare(a, b));
    double[] pos = new double[parent.length];
    for (int j = 0; j < order.size(); j++) {
      int b = order.get(j);
      for (int i = 0; i < j; i++) {
        int a = order.get(i);
        for (double[] p : pieces.get(a)) {
          for (double[] q : pieces.get(b)) {
            if (p[0] <= q[1] && q[0] <= p[1]) {
              pos[b] = Math.max(pos[b], pos[a] + (p[3] >= 0 && p[3] == q[3] ? step(0, 0) : step(p[2], q[2])));
            }
          }
        }
      }
    }
    double[] result = new double[parent.length];
    for (int i = 0; i < parent.length; i++) {
      result[i] = pos[find(parent, i)];
    }
    return result;
  }

  /** The distance of two lines whose boxes reach half1 and half2 across them, on the grid. */
  private double step(double half1, double half2) {
    double gap = half1 >= 1 && half2 >= 1 ? nodeDistance : half1 >= 1 || half2 >= 1 ? nodeEdgeDistance : edgeDistance;
    return Math.max(grid, Math.ceil((half1 + half2 + gap) / grid) * grid);
  }

  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }

  private static void union(int[] parent, int a, int b) {
    parent[find(parent, a)] = find(parent, b);
  }
}
