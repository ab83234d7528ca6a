/*
 * Routes the edges of a layering whose long edges are split into one-layer pieces. Each node side
 * spreads its ports by the position of the other ends (a fixed port keeps its offset). Between two
 * layers, the pieces that do not run straight down get a horizontal track of their own where their
 * spans overlap; the channel needs the first and last segment lengths plus the edge distance per
 * further track (polylines need the least slope instead). Orthogonal pieces run down from the port,
 * along their track and down into the lower port, topmost tracks first or centred in the channel per
 * route mode; polyline pieces run straight. An edge between two nodes of one layer leaves and enters
 * its ends at their bottom sides and takes a track in the channel below that layer (the last layer
 * has one too). postProcess drops doubled and straight-through bends.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LayerEdgeRouter implements EdgeRouter {
  private static final double EPSILON = 1e-6;

  private final EdgeRouterSettings settings;
  private final double edgeDistance;
  private final RouteMode routeMode;
  private final Map<Edge, Double> fixedSource = new HashMap<Edge, Double>();
  private final Map<Edge, Double> fixedTarget = new HashMap<Edge, Double>();
  private final Map<Edge, Double> sourcePort = new HashMap<Edge, Double>();
  private final Map<Edge, Double> targetPort = new HashMap<Edge, Double>();
  private final Map<Edge, Integer> tracks = new HashMap<Edge, Integer>();
  private int[] trackCount = new int[0];
  private double[] channelTop = new double[0];
  private double[] channelHeight = new double[0];

  LayerEdgeRouter(EdgeRouterSettings settings, double edgeDistance, RouteMode routeMode) {
    this.settings = settings;
    this.edgeDistance = edgeDistance;
    this.routeMode = routeMode;
  }

  /**
   * Keeps the port of one end of the edge at the given x offset from the node center.
   */
  void fixPort(Edge edge, boolean atSource, double offset) {
    (atSource ? fixedSource : fixedTarget).put(edge, Double.valueOf(offset));
  }

  private boolean isOrthogonal() {
    return settings.getLineType() != null && settings.getLineType().getEdgeStyle() != RoutingStyle.POLYLINE;
  }

  /**
   * Assigns ports and tracks from the x positions; returns the height each channel below a layer needs.
   */
  double[] measureChannels(GraphData graph, LayoutContext layers, LayerContext layerContext) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      assignPorts(graph, layerContext, nc.node(), true);
      assignPorts(graph, layerContext, nc.node(), false);
    }
    final int count = layers.getLayerCount();
    trackCount = new int[count];
    final double[] heights = new double[count];
    for (int i = 0; i < count; i++) {
      final List<Edge> pieces = new ArrayList<Edge>();
      for (NodeCursor nc = layers.getLayer(i).getKind().cursor(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
          final double dx = Math.abs(sourceX(graph, ec.edge()) - targetX(graph, ec.edge()));
          if (dx > EPSILON) {
            pieces.add(ec.edge());
          }
          heights[i] = Math.max(heights[i], isOrthogonal() ? 0 : dx * settings.getMinSlope());
        }
      }
      pieces.sort((a, b) -> Double.compare(left(graph, a), left(graph, b)));
      final List<Double> trackEnds = new ArrayList<Double>();
      for (Edge piece : pieces) {
        int t = 0;
        while (t < trackEnds.size() && trackEnds.get(t).doubleValue() + edgeDistance > left(graph, piece)) {
          t++;
        }
        final double right = Math.max(sourceX(graph, piece), targetX(graph, piece));
        if (t == trackEnds.size()) {
          trackEnds.add(Double.valueOf(right));
        } else {
          trackEnds.set(t, Double.valueOf(right));
        }
        tracks.put(piece, Integer.valueOf(t));
      }
      trackCount[i] = trackEnds.size();
      if (isOrthogonal() && trackCount[i] > 0) {
        heights[i] = settings.getMinFirstSegmentLength() + settings.getMinLastSegmentLength()
            + (trackCount[i] - 1) * edgeDistance;
      }
    }
    return heights;
  }

  /**
   * Sets the top (the bottom of the upper layer) and the height of each channel.
   */
  void setChannels(double[] tops, double[] heights) {
    this.channelTop = tops;
    this.channelHeight = heights;
  }

  private void assignPorts(GraphData graph, LayerContext layerContext, Node node, boolean bottom) {
    final List<Edge> edges = new ArrayList<Edge>();
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      if (isFlat(layerContext, ec.edge()) ? bottom : (ec.edge().source() == node) == bottom) {
        edges.add(ec.edge());
      }
    }
    edges.sort((a, b) -> Double.compare(graph.getCenterX(a.opposite(node)), graph.getCenterX(b.opposite(node))));
    final double width = LayerNodePlacer.isDummy(layerContext, node) ? 0 : graph.getWidth(node);
    for (int i = 0; i < edges.size(); i++) {
      final Edge edge = edges.get(i);
      final Double offset = (edge.source() == node ? fixedSource : fixedTarget).get(edge);
      (edge.source() == node ? sourcePort : targetPort).put(edge, offset != null ? offset
          : Double.valueOf(width * ((i + 1.0) / (edges.size() + 1.0) - 0.5)));
    }
  }

  private static boolean isFlat(LayerContext context, Edge edge) {
    return context.getNodeInfo(edge.source()).getWidth() == context.getNodeInfo(edge.target()).getWidth();
  }

  private double sourceX(GraphData graph, Edge edge) {
    final Double offset = sourcePort.get(edge);
    return graph.getCenterX(edge.source()) + (offset == null ? 0 : offset.doubleValue());
  }

  private double targetX(GraphData graph, Edge edge) {
    final Double offset = targetPort.get(edge);
    return graph.getCenterX(edge.target()) + (offset == null ? 0 : offset.doubleValue());
  }

  private double left(GraphData graph, Edge edge) {
    return Math.min(sourceX(graph, edge), targetX(graph, edge));
  }

  @Override
  public void routeAll(GraphData graph, LayerContext context) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      routeEdge(graph, context, ec.edge());
    }
  }

  @Override
  public void routeEdge(GraphData graph, LayerContext context, Edge edge) {
    final Node source = edge.source();
    final Node target = edge.target();
    final double sx = sourceX(graph, edge);
    final double tx = targetX(graph, edge);
    final double sy = LayerNodePlacer.isDummy(context, source) ? graph.getCenterY(source) : graph.getY(source) + graph.getHeight(source);
    final double ty = LayerNodePlacer.isDummy(context, target) ? graph.getCenterY(target)
        : graph.getY(target) + (isFlat(context, edge) ? graph.getHeight(target) : 0);
    final CoordinateList points = new CoordinateList();
    points.add(new Point(sx, sy));
    final Integer track = tracks.get(edge);
    if (isOrthogonal() && track != null) {
      final int channel = context.getNodeInfo(source).getWidth();
      final double first = routeMode == RouteMode.TOPMOST ? settings.getMinFirstSegmentLength()
          : (channelHeight[channel] - (trackCount[channel] - 1) * edgeDistance) / 2;
      final double y = channelTop[channel] + first + track.intValue() * edgeDistance;
      points.add(new Point(sx, y));
      points.add(new Point(tx, y));
    }
    points.add(new Point(tx, ty));
    graph.setPathFromSet(edge, points);
  }

  /**
   * Routes a self-loop around the upper right corner of its node.
   */
  void routeSelfLoop(GraphData graph, Edge edge) {
    final Node node = edge.source();
    final double right = graph.getX(node) + graph.getWidth(node);
    final double x = graph.getCenterX(node) + graph.getWidth(node) / 4;
    final double y = graph.getCenterY(node) - graph.getHeight(node) / 4;
    final CoordinateList points = new CoordinateList();
    points.add(new Point(x, graph.getY(node)));
    points.add(new Point(x, graph.getY(node) - edgeDistance));
    points.add(new Point(right + edgeDistance, graph.getY(node) - edgeDistance));
    points.add(new Point(right + edgeDistance, y));
    points.add(new Point(right, y));
    graph.setPathFromSet(edge, points);
  }

  /**
   * Drops doubled bends and bends that lie on a straight run between their neighbours.
   */
  @Override
  public void postProcess(GraphData graph, LayerContext context) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge edge = ec.edge();
      final List<Point> points = new ArrayList<Point>();
      points.add(graph.getSourcePosition(edge));
      final BendList bends = graph.getBends(edge);
      for (int i = 0; i < bends.size(); i++) {
        points.add(bends.getPoint(i));
      }
      points.add(graph.getTargetPosition(edge));
      final CoordinateList kept = new CoordinateList();
      for (int i = 0; i < points.size(); i++) {
        final Point p = points.get(i);
        final Point last = kept.isEmpty() ? null : (Point) kept.last();
        if (i > 0 && i < points.size() - 1) {
          final Point next = points.get(i + 1);
          final double cross = (p.getX() - last.getX()) * (next.getY() - p.getY()) - (p.getY() - last.getY()) * (next.getX() - p.getX());
          if (Math.abs(cross) < EPSILON) {
            continue;
          }
        }
        kept.add(new Point(p.getX(), p.getY()));
      }
      graph.setPathFromSet(edge, kept);
    }
  }
}
