/*
 * One run of the orthogonal layout on a GraphData, driven step by step: the graph is planarized
 * (a planar part is kept by incremental planarity tests, every other edge is put back along a
 * shortest path through the faces, with a dummy node at each edge it crosses), embedded by the
 * left-right test (LayoutCore) with the largest face outside, given its bends and angles by
 * RoutingPass and its coordinates by LabelNode. When a node has more than four edges, BendRouter
 * first turns every such node into a cycle of ports, one per edge, which the bend pass draws as
 * a box with a port on each side, and afterwards boxes the node around its ports (the other
 * nodes keep their size). The coordinates are then put on the grid: points
 * tied by a segment keep one line, every other line gets its own row or column in the order
 * LabelNode found, so that no two node boxes share a row and a column. Last the dummy nodes are
 * removed and every original edge gets the path of its chain.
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
    if (router != null) {
      toGrid((GraphData) lg.getGraph());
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
    if (router == null) {
      toGrid(graph);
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
   * Puts the drawing on the grid: points tied by a vertical segment share a column, by a
   * horizontal one a row; lines are ordered as LabelNode left them and each gets its own
   * coordinate, a multiple of the grid at least the boxes and distances apart.
   */
  private void toGrid(GraphData graph) {
    List<double[]> points = new ArrayList<double[]>();
    Map<Node, Integer> nodeIndex = new HashMap<Node, Integer>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      nodeIndex.put(n, points.size());
      points.add(new double[] {graph.getCenterX(n), graph.getCenterY(n), graph.getWidth(n), graph.getHeight(n)});
    }
    Map<Edge, int[]> pathOf = new HashMap<Edge, int[]>();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      List<Object> bends = graph.getPathPoints(e).toList();
      int[] ids = new int[bends.size() + 2];
      ids[0] = nodeIndex.get(e.source());
      for (int i = 0; i < bends.size(); i++) {
        Point p = (Point) bends.get(i);
        ids[i + 1] = points.size();
        points.add(new double[] {p.getX(), p.getY(), 0, 0});
      }
      ids[ids.length - 1] = nodeIndex.get(e.target());
      pathOf.put(e, ids);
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
      }
    }
    double[] x = lines(points, colOf, 0, 2);
    double[] y = lines(points, rowOf, 1, 3);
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

  /** Coordinates along one axis (k: coordinate column, s: size column) for the tied classes. */
  private double[] lines(List<double[]> points, int[] parent, int k, int s) {
    int count = points.size();
    Map<Integer, double[]> classes = new HashMap<Integer, double[]>();
    for (int i = 0; i < count; i++) {
      int r = find(parent, i);
      double[] c = classes.get(r);
      if (c == null) {
        classes.put(r, new double[] {points.get(i)[k], r, points.get(i)[s] / 2});
      } else {
        c[2] = Math.max(c[2], points.get(i)[s] / 2);
      }
    }
    List<double[]> order = new ArrayList<double[]>(classes.values());
    order.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
    Map<Integer, Double> at = new HashMap<Integer, Double>();
    double last = 0;
    double lastHalf = 0;
    for (int i = 0; i < order.size(); i++) {
      double[] c = order.get(i);
      double pos = 0;
      if (i > 0) {
        double gap = lastHalf > 0 && c[2] > 0 ? nodeDistance : lastHalf > 0 || c[2] > 0 ? nodeEdgeDistance : edgeDistance;
        pos = last + Math.max(grid, Math.ceil((lastHalf + c[2] + gap) / grid) * grid);
      }
      at.put((int) c[1], pos);
      last = pos;
      lastHalf = c[2];
    }
    double[] result = new double[count];
    for (int i = 0; i < count; i++) {
      result[i] = at.get(find(parent, i));
    }
    return result;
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
