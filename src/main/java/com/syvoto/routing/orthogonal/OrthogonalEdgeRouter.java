/*
 * The orthogonal edge router stage. visitGraph selects the edges its route mode names (all edges,
 * the edges marked under the edge key, or the edges at nodes marked under the node key), orders
 * them with EdgeOrderer, cuts the plane into cells along the node boxes grown by the margin, and
 * routes each edge with the cell path search of layout.portgroups, weighted by the penalty
 * settings. Segments of different edges that run on one line are then spread apart by the minimum
 * distance, and the routes are written back as the edges' bends. Node positions stay unchanged.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey3;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;
import com.syvoto.layout.core.PortConstraint;
import com.syvoto.layout.portgroups.LayoutContext;
import com.syvoto.layout.portgroups.Partition;
import com.syvoto.layout.portgroups.PathSearch;
import com.syvoto.layout.portgroups.PenaltySettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes edges orthogonally around the node boxes.
 */
public class OrthogonalEdgeRouter extends LayoutStage {

  /**
   * Edge data (Boolean) marking the edges to route in ROUTE_AFFECTED_EDGES mode.
   */
  public static final TypedKey<Boolean> AFFECTED_EDGES_KEY = new TypedKey<>(Boolean.class, "OrthogonalEdgeRouter.AFFECTED_EDGES");
  /**
   * Node data (Boolean) marking the nodes whose edges are routed in ROUTE_EDGES_AT_AFFECTED_NODES
   * mode.
   */
  public static final TypedKey<Boolean> AFFECTED_NODES_KEY = new TypedKey<>(Boolean.class, "OrthogonalEdgeRouter.AFFECTED_NODES");
  /**
   * Edge data (PenaltySettings) giving an edge its own penalty settings.
   */
  public static final TypedKey<PenaltySettings> PENALTY_SETTINGS_KEY = new TypedKey<>(PenaltySettings.class, "OrthogonalEdgeRouter.PENALTY_SETTINGS");

  private static final double EPSILON = 1.0E-6;

  private RoutingConstants routeMode = RoutingConstants.ROUTE_ALL_EDGES;
  private TypedKey3 edgeKey = AFFECTED_EDGES_KEY;
  private TypedKey3 affectedNodesKey = AFFECTED_NODES_KEY;
  private double margin = 10.0;
  private double spacing = 5.0;
  private boolean obstaclesEnabled;
  private boolean skipContained = true;
  private boolean rigModification = true;
  private PenaltySettings penaltySettings = new PenaltySettings();
  private final Map<String, Object> parameters = new HashMap<>();

  private GraphData graph;
  private Partition partition;

  public OrthogonalEdgeRouter() {
    super();
  }

  public OrthogonalEdgeRouter(LayoutHost next) {
    super(next);
  }

  public RoutingConstants getRouteMode() {
    return routeMode;
  }

  public void setRouteMode(RoutingConstants mode) {
    routeMode = mode;
  }

  public TypedKey3 getEdgeKey() {
    return edgeKey;
  }

  public void setEdgeKey(TypedKey3 key) {
    edgeKey = key;
  }

  public TypedKey3 getAffectedNodesKey() {
    return affectedNodesKey;
  }

  public void setAffectedNodesKey(TypedKey3 key) {
    affectedNodesKey = key;
  }

  /**
   * The distance edges keep from node boxes.
   */
  public double getMargin() {
    return margin;
  }

  public void setMargin(double margin) {
    this.margin = Math.max(0, margin);
  }

  /**
   * The distance between parallel edge segments.
   */
  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = Math.max(0, spacing);
  }

  public boolean isObstaclesEnabled() {
    return obstaclesEnabled;
  }

  public void setObstaclesEnabled(boolean enabled) {
    obstaclesEnabled = enabled;
  }

  public boolean isSkipContained() {
    return skipContained;
  }

  public void setSkipContained(boolean skip) {
    skipContained = skip;
  }

  public boolean isRigModification() {
    return rigModification;
  }

  public void setRigModification(boolean allowed) {
    rigModification = allowed;
  }

  public Object getParameter(String name) {
    return parameters.get(name);
  }

  public void setParameter(String name, Object value) {
    parameters.put(name, value);
  }

  /**
   * The default penalty settings of the edges.
   */
  public PenaltySettings getPenaltySettings() {
    return penaltySettings;
  }

  public void setPenaltySettings(PenaltySettings settings) {
    penaltySettings = settings;
  }

  /**
   * The penalty settings of the edge: its own from PENALTY_SETTINGS_KEY, else the default.
   */
  public PenaltySettings getPenaltySettings(Edge edge) {
    EdgeMap2 own = graph != null ? graph.getDataProvider(PENALTY_SETTINGS_KEY) : null;
    Object settings = own != null ? own.getObject(edge) : null;
    return settings instanceof PenaltySettings ? (PenaltySettings) settings : penaltySettings;
  }

  /**
   * The partition of the current run, or null outside a run.
   */
  public Partition getNodeHelper() {
    return partition;
  }

  /**
   * The source port candidates of the current run, or null when there are none.
   */
  public Object getStartPort() {
    return graph != null ? graph.getDataProvider(PortConstraint.SOURCE_KEY) : null;
  }

  /**
   * Whether the node is marked under the affected nodes key in the current run.
   */
  public boolean isAffectedNode(com.syvoto.geom.Node node) {
    EdgeMap2 marks = graph != null ? graph.getDataProvider(affectedNodesKey) : null;
    return marks != null && marks.asBoolean(node);
  }

  /**
   * Whether the route mode leaves the edge out.
   */
  public boolean isExcluded(Edge edge, GraphData graph) {
    if (routeMode == RoutingConstants.ROUTE_AFFECTED_EDGES) {
      EdgeMap2 marks = graph.getDataProvider(edgeKey);
      return marks == null || !marks.asBoolean(edge);
    }
    if (routeMode == RoutingConstants.ROUTE_EDGES_AT_AFFECTED_NODES) {
      EdgeMap2 marks = graph.getDataProvider(affectedNodesKey);
      return marks == null || !(marks.asBoolean(edge.source()) || marks.asBoolean(edge.target()));
    }
    return false;
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (graph == null || graph.nodeCount() == 0) {
      return;
    }
    this.graph = graph;
    try {
      EdgeList selected = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (!isExcluded(ec.edge(), graph)) {
          selected.add(ec.edge());
        }
      }
      EdgeList ordered = new EdgeOrderer(graph, selected, this).getSortedEdges();
      partition = new Partition(graph, margin, penaltySettings.getMinimumDistance());
      PathSearch search = new PathSearch(new LayoutContext(graph, this));
      Map<Edge, List<Point>> routes = new LinkedHashMap<>();
      for (EdgeCursor ec = ordered.cursor(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        List<Point> points = edge.isSelfLoop() ? selfLoop(edge) : search.route(edge);
        if (points != null) {
          routes.put(edge, points);
        }
      }
      search.dispose();
      spreadParallelSegments(routes);
      for (Map.Entry<Edge, List<Point>> route : routes.entrySet()) {
        graph.setPath(route.getKey(), new PointPath(new ArrayList<Object>(route.getValue())));
      }
    } finally {
      partition = null;
      this.graph = null;
    }
  }

  /**
   * A loop from the right side of the node round its upper right corner into its top side.
   */
  private List<Point> selfLoop(Edge edge) {
    Bounds2 b = graph.getBounds(edge.source());
    double x = b.getX() + b.getWidth();
    double y = b.getY();
    double d = Math.max(margin, spacing);
    List<Point> points = new ArrayList<>();
    points.add(new Point(x, y + b.getHeight() * 0.25));
    points.add(new Point(x + d, y + b.getHeight() * 0.25));
    points.add(new Point(x + d, y - d));
    points.add(new Point(x - b.getWidth() * 0.25, y - d));
    points.add(new Point(x - b.getWidth() * 0.25, y));
    return points;
  }

  /**
   * Moves segments of different edges that lie on one line and overlap apart, centered on their
   * line, by the minimum distance; ports stay on their node borders.
   */
  private void spreadParallelSegments(Map<Edge, List<Point>> routes) {
    List<double[]> segments = new ArrayList<>();
    List<Edge> owners = new ArrayList<>();
    for (Map.Entry<Edge, List<Point>> route : routes.entrySet()) {
      List<Point> points = route.getValue();
      for (int k = 0; k + 1 < points.size(); k++) {
        Point a = points.get(k);
        Point b = points.get(k + 1);
        boolean horizontal = Math.abs(a.getY() - b.getY()) < EPSILON;
        double coord = horizontal ? a.getY() : a.getX();
        double lo = horizontal ? Math.min(a.getX(), b.getX()) : Math.min(a.getY(), b.getY());
        double hi = horizontal ? Math.max(a.getX(), b.getX()) : Math.max(a.getY(), b.getY());
        segments.add(new double[]{horizontal ? 1 : 0, coord, lo, hi, k});
        owners.add(route.getKey());
      }
    }
    Integer[] order = new Integer[segments.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    java.util.Arrays.sort(order, (i, j) -> {
      double[] s = segments.get(i);
      double[] t = segments.get(j);
      int c = Double.compare(s[0], t[0]);
      if (c == 0) {
        c = Double.compare(s[1], t[1]);
      }
      return c != 0 ? c : Double.compare(s[2], t[2]);
    });
    double distance = Math.max(spacing, penaltySettings.getMinimumDistance());
    int start = 0;
    while (start < order.length) {
      double[] first = segments.get(order[start]);
      double reach = first[3];
      int end = start + 1;
      while (end < order.length) {
        double[] s = segments.get(order[end]);
        if (s[0] != first[0] || Math.abs(s[1] - first[1]) > EPSILON || s[2] >= reach - EPSILON) {
          break;
        }
        reach = Math.max(reach, s[3]);
        end++;
      }
      List<Integer> group = new ArrayList<>();
      List<Edge> edges = new ArrayList<>();
      for (int i = start; i < end; i++) {
        if (!edges.contains(owners.get(order[i]))) {
          edges.add(owners.get(order[i]));
          group.add(order[i]);
        }
      }
      int n = group.size();
      if (n > 1) {
        double step = Math.min(distance, 2 * margin / n);
        for (int i = 0; i < n; i++) {
          double[] s = segments.get(group.get(i));
          shift(owners.get(group.get(i)), routes.get(owners.get(group.get(i))), (int) s[4], s[0] == 1, (i - (n - 1) / 2.0) * step);
        }
      }
      start = end;
    }
  }

  private void shift(Edge edge, List<Point> points, int k, boolean horizontal, double offset) {
    int last = points.size() - 1;
    if (k == 0) {
      offset = clampToBorder(edge.source(), points.get(0), horizontal, offset);
    }
    if (k + 1 == last) {
      offset = clampToBorder(edge.target(), points.get(last), horizontal, offset);
    }
    for (int i = k; i <= k + 1; i++) {
      Point p = points.get(i);
      points.set(i, horizontal ? new Point(p.getX(), p.getY() + offset) : new Point(p.getX() + offset, p.getY()));
    }
  }

  /**
   * Limits the offset so that the port stays on the node's border.
   */
  private double clampToBorder(com.syvoto.geom.Node node, Point port, boolean horizontal, double offset) {
    Bounds2 b = graph.getBounds(node);
    double value = horizontal ? port.getY() : port.getX();
    double min = horizontal ? b.getY() : b.getX();
    double max = horizontal ? b.getY() + b.getHeight() : b.getX() + b.getWidth();
    return Math.max(min, Math.min(max, value + offset)) - value;
  }
}
