/*
 * Layered layout of the visible graph, top to bottom. Each node gets a layer: the one given under
 * LAYERING_KEY, else its longest path from the sources once the back edges of a depth-first search
 * are turned around, with sources moved down right above their highest successor. Layers are
 * ordered by barycenter sweeps (or, in INCREMENTAL mode, by the current x centers) and by the
 * wishes of the family orderers; nodes are then placed over and under their neighbours with at
 * least the node distance between them, layers the layer distance apart, each node aligned in its
 * layer by the vertical alignment. Edges leave the bottom and enter the top of their nodes (a fixed
 * port location keeps the x offset of the stored port); orthogonal edges bend halfway between the
 * layers.
 */
package com.syvoto.familytree;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.GraphKeys;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.PortLocation;
import com.syvoto.layout.core.PortSide2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimplexLayouter implements LayoutHost {
  /**
   * Node key: the layer (an int, lowest on top) a node must be placed in.
   */
  public static final TypedKey<Integer> LAYERING_KEY = new TypedKey<Integer>(SimplexLayouter.class, "LayerIndexDpKey");

  private static final int SWEEPS = 4;

  private final LayeringConfig layeringConfig = new LayeringConfig();
  private final VerticalAlignment verticalAlignment = new VerticalAlignment();
  private LayoutMode layoutMode = LayoutMode.FROM_SCRATCH;
  private final List<FamilyOrderer> orderers = new ArrayList<FamilyOrderer>();

  public SimplexLayouter() {
  }

  public LayeringConfig getLayeringConfig() {
    return layeringConfig;
  }

  public VerticalAlignment getVerticalAlignment() {
    return verticalAlignment;
  }

  public LayoutMode getLayoutMode() {
    return layoutMode;
  }

  public void setLayoutMode(LayoutMode layoutMode) {
    this.layoutMode = layoutMode;
  }

  /**
   * Returns a new orderer whose wishes this layouter follows while it lays out the given graph.
   */
  public FamilyOrderer createFamilyOrderer(GraphData graph) {
    FamilyOrderer orderer = new FamilyOrderer(this, graph);
    orderers.add(orderer);
    return orderer;
  }

  void removeFamilyOrderer(FamilyOrderer orderer) {
    orderers.remove(orderer);
  }

  @Override
  public void visitGraph(GraphData graph) {
    if (graph.isEmpty()) {
      return;
    }
    Set<Edge> reversed = new HashSet<Edge>();
    Map<Node, Integer> ranks = assignLayers(graph, reversed);
    List<List<Node>> layers = new ArrayList<List<Node>>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int rank = ranks.get(nc.node()).intValue();
      while (layers.size() <= rank) {
        layers.add(new ArrayList<Node>());
      }
      layers.get(rank).add(nc.node());
    }
    orderLayers(graph, layers, ranks, reversed);
    double[] layerTops = placeNodes(graph, layers, ranks, reversed);
    routeEdges(graph, layers, ranks, reversed, layerTops);
  }

  /**
   * Ranks every visible node; edges that point from a lower to a higher layer are put in reversed.
   */
  private Map<Node, Integer> assignLayers(GraphData graph, Set<Edge> reversed) {
    Map<Node, Integer> ranks = new HashMap<Node, Integer>();
    EdgeMap2 given = graph.getDataProvider(LAYERING_KEY);
    if (given != null) {
      int min = Integer.MAX_VALUE;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        min = Math.min(min, given.asInt(nc.node()));
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        ranks.put(nc.node(), Integer.valueOf(given.asInt(nc.node()) - min));
      }
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (ranks.get(ec.edge().source()).intValue() > ranks.get(ec.edge().target()).intValue()) {
          reversed.add(ec.edge());
        }
      }
      return ranks;
    }
    findBackEdges(graph, reversed);
    // longest path from the sources in topological order of the turned graph
    Map<Node, Integer> pending = new HashMap<Node, Integer>();
    Deque<Node> ready = new ArrayDeque<Node>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int in = predecessors(nc.node(), reversed).size();
      pending.put(nc.node(), Integer.valueOf(in));
      ranks.put(nc.node(), Integer.valueOf(0));
      if (in == 0) {
        ready.add(nc.node());
      }
    }
    List<Node> order = new ArrayList<Node>();
    while (!ready.isEmpty()) {
      Node node = ready.poll();
      order.add(node);
      for (Node next : successors(node, reversed)) {
        ranks.put(next, Integer.valueOf(Math.max(ranks.get(next).intValue(), ranks.get(node).intValue() + 1)));
        int left = pending.get(next).intValue() - 1;
        pending.put(next, Integer.valueOf(left));
        if (left == 0) {
          ready.add(next);
        }
      }
    }
    // sources move down to the layer right above their highest successor
    for (int i = order.size() - 1; i >= 0; i--) {
      Node node = order.get(i);
      List<Node> succ = successors(node, reversed);
      if (predecessors(node, reversed).isEmpty() && !succ.isEmpty()) {
        int limit = Integer.MAX_VALUE;
        for (Node next : succ) {
          limit = Math.min(limit, ranks.get(next).intValue() - 1);
        }
        ranks.put(node, Integer.valueOf(limit));
      }
    }
    return ranks;
  }

  private static void findBackEdges(GraphData graph, Set<Edge> reversed) {
    Map<Node, Integer> state = new HashMap<Node, Integer>();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (state.containsKey(nc.node())) {
        continue;
      }
      Deque<Node> nodes = new ArrayDeque<Node>();
      Deque<EdgeCursor> cursors = new ArrayDeque<EdgeCursor>();
      nodes.push(nc.node());
      cursors.push(nc.node().outEdges());
      state.put(nc.node(), Integer.valueOf(1));
      while (!nodes.isEmpty()) {
        EdgeCursor ec = cursors.peek();
        if (!ec.ok()) {
          state.put(nodes.pop(), Integer.valueOf(2));
          cursors.pop();
          continue;
        }
        Edge edge = ec.edge();
        ec.next();
        Integer targetState = state.get(edge.target());
        if (targetState == null) {
          state.put(edge.target(), Integer.valueOf(1));
          nodes.push(edge.target());
          cursors.push(edge.target().outEdges());
        } else if (targetState.intValue() == 1 && !edge.isSelfLoop()) {
          reversed.add(edge);
        }
      }
    }
  }

  private static Node upper(Edge edge, Set<Edge> reversed) {
    return reversed.contains(edge) ? edge.target() : edge.source();
  }

  private static Node lower(Edge edge, Set<Edge> reversed) {
    return reversed.contains(edge) ? edge.source() : edge.target();
  }

  private static List<Node> successors(Node node, Set<Edge> reversed) {
    List<Node> result = new ArrayList<Node>();
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (!edge.isSelfLoop() && upper(edge, reversed) == node) {
        result.add(lower(edge, reversed));
      }
    }
    return result;
  }

  private static List<Node> predecessors(Node node, Set<Edge> reversed) {
    List<Node> result = new ArrayList<Node>();
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (!edge.isSelfLoop() && lower(edge, reversed) == node) {
        result.add(upper(edge, reversed));
      }
    }
    return result;
  }

  /**
   * The x offset from the node center where the edge meets the node: the stored port when the port
   * location of that end is fixed, else 0.
   */
  private static double portOffset(GraphData graph, Edge edge, Node node) {
    boolean atSource = edge.source() == node;
    EdgeMap2 locations = graph.getDataProvider(atSource ? GraphKeys.SOURCE_PORT_CONSTRAINT_KEY
        : GraphKeys.TARGET_PORT_CONSTRAINT_KEY);
    Object location = locations == null ? null : locations.getObject(edge);
    if (!(location instanceof PortLocation) || !((PortLocation) location).isFixed()) {
      return 0;
    }
    Point port = atSource ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
    return port == null ? 0 : port.getX();
  }

  private void orderLayers(final GraphData graph, List<List<Node>> layers, Map<Node, Integer> ranks,
                           Set<Edge> reversed) {
    if (layoutMode == LayoutMode.INCREMENTAL) {
      for (List<Node> layer : layers) {
        Collections.sort(layer, new Comparator<Node>() {
          @Override
          public int compare(Node a, Node b) {
            return Double.compare(graph.getCenterX(a), graph.getCenterX(b));
          }
        });
        applyOrderers(graph, layer);
      }
      return;
    }
    final Map<Node, Double> position = new HashMap<Node, Double>();
    for (List<Node> layer : layers) {
      applyOrderers(graph, layer);
      storePositions(layer, position);
    }
    for (int sweep = 0; sweep < SWEEPS; sweep++) {
      boolean down = sweep % 2 == 0;
      for (int i = down ? 1 : layers.size() - 2; down ? i < layers.size() : i >= 0; i += down ? 1 : -1) {
        final Map<Node, Double> barycenter = new HashMap<Node, Double>();
        for (Node node : layers.get(i)) {
          double sum = 0;
          int count = 0;
          for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            Node other = edge.opposite(node);
            if (edge.isSelfLoop() || (down ? lower(edge, reversed) != node : upper(edge, reversed) != node)) {
              continue;
            }
            double width = graph.getWidth(other) + 1;
            double shift = Math.max(-0.45, Math.min(0.45, portOffset(graph, edge, other) / width));
            sum += position.get(other).doubleValue() + shift;
            count++;
          }
          barycenter.put(node, Double.valueOf(count == 0 ? position.get(node).doubleValue() : sum / count));
        }
        Collections.sort(layers.get(i), new Comparator<Node>() {
          @Override
          public int compare(Node a, Node b) {
            return Double.compare(barycenter.get(a).doubleValue(), barycenter.get(b).doubleValue());
          }
        });
        applyOrderers(graph, layers.get(i));
        storePositions(layers.get(i), position);
      }
    }
  }

  private void applyOrderers(GraphData graph, List<Node> layer) {
    for (FamilyOrderer orderer : orderers) {
      if (orderer.getGraph() == graph) {
        orderer.apply(layer);
      }
    }
  }

  private static void storePositions(List<Node> layer, Map<Node, Double> position) {
    for (int i = 0; i < layer.size(); i++) {
      position.put(layer.get(i), Double.valueOf(i));
    }
  }

  /**
   * Sets the node boxes and returns the top of each layer.
   */
  private double[] placeNodes(GraphData graph, List<List<Node>> layers, Map<Node, Integer> ranks,
                              Set<Edge> reversed) {
    double[] tops = new double[layers.size()];
    double y = 0;
    for (int i = 0; i < layers.size(); i++) {
      double height = layerHeight(graph, layers.get(i));
      tops[i] = y;
      for (Node node : layers.get(i)) {
        BoundingBox box = graph.getLayout(node);
        box.setLocation(box.getX(), y + verticalAlignment.getAlignment() * (height - box.getHeight()));
      }
      y += height + layeringConfig.getLayerDistance();
    }
    Map<Node, Double> center = new HashMap<Node, Double>();
    for (List<Node> layer : layers) {
      double x = 0;
      for (Node node : layer) {
        double width = graph.getWidth(node);
        center.put(node, Double.valueOf(x + width / 2));
        x += width + layeringConfig.getNodeDistance();
      }
    }
    // alternately pull each layer under its upper neighbours and over its lower neighbours
    for (int pass = 0; pass < 3; pass++) {
      boolean down = pass % 2 == 0;
      for (int i = down ? 1 : layers.size() - 2; down ? i < layers.size() : i >= 0; i += down ? 1 : -1) {
        alignLayer(graph, layers.get(i), center, reversed, down);
      }
    }
    for (List<Node> layer : layers) {
      for (Node node : layer) {
        BoundingBox box = graph.getLayout(node);
        box.setLocation(center.get(node).doubleValue() - box.getWidth() / 2, box.getY());
      }
    }
    return tops;
  }

  private static double layerHeight(GraphData graph, List<Node> layer) {
    double height = 0;
    for (Node node : layer) {
      height = Math.max(height, graph.getHeight(node));
    }
    return height;
  }

  /**
   * Moves the nodes of one layer towards the mean port position of their neighbours in the layer
   * above (down) or below, keeping their order and the node distance.
   */
  private void alignLayer(GraphData graph, List<Node> layer, Map<Node, Double> center, Set<Edge> reversed,
                          boolean down) {
    int n = layer.size();
    double[] wanted = new double[n];
    double[] width = new double[n];
    for (int i = 0; i < n; i++) {
      Node node = layer.get(i);
      width[i] = graph.getWidth(node);
      double sum = 0;
      int count = 0;
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        Edge edge = ec.edge();
        if (edge.isSelfLoop() || (down ? lower(edge, reversed) != node : upper(edge, reversed) != node)) {
          continue;
        }
        Node other = edge.opposite(node);
        sum += center.get(other).doubleValue() + portOffset(graph, edge, other) - portOffset(graph, edge, node);
        count++;
      }
      wanted[i] = count == 0 ? center.get(node).doubleValue() : sum / count;
    }
    double gap = layeringConfig.getNodeDistance();
    double[] left = new double[n];
    double[] right = new double[n];
    for (int i = 0; i < n; i++) {
      left[i] = i == 0 ? wanted[i] : Math.max(wanted[i], left[i - 1] + (width[i - 1] + width[i]) / 2 + gap);
    }
    for (int i = n - 1; i >= 0; i--) {
      right[i] = i == n - 1 ? wanted[i] : Math.min(wanted[i], right[i + 1] - (width[i + 1] + width[i]) / 2 - gap);
    }
    double previous = 0;
    for (int i = 0; i < n; i++) {
      double x = (left[i] + right[i]) / 2;
      if (i > 0) {
        x = Math.max(x, previous + (width[i - 1] + width[i]) / 2 + gap);
      }
      center.put(layer.get(i), Double.valueOf(x));
      previous = x;
    }
  }

  private void routeEdges(GraphData graph, List<List<Node>> layers, Map<Node, Integer> ranks, Set<Edge> reversed,
                          double[] layerTops) {
    boolean orthogonal = layeringConfig.getEdgeRoutingStyle() != null
        && layeringConfig.getEdgeRoutingStyle().isOrthogonal();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      BendList bends = graph.getBends(edge);
      bends.clear();
      if (edge.isSelfLoop()) {
        continue;
      }
      Node source = edge.source();
      Node target = edge.target();
      boolean sourceOnTop = upper(edge, reversed) == source;
      Point sourcePort = new Point(portOffset(graph, edge, source),
          portY(graph, edge, source, GraphKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceOnTop));
      Point targetPort = new Point(portOffset(graph, edge, target),
          portY(graph, edge, target, GraphKeys.TARGET_PORT_CONSTRAINT_KEY, !sourceOnTop));
      graph.setSourcePoint(edge, sourcePort);
      graph.setTargetPoint(edge, targetPort);
      double sx = graph.getCenterX(source) + sourcePort.getX();
      double tx = graph.getCenterX(target) + targetPort.getX();
      if (orthogonal && Math.abs(sx - tx) > 1e-9) {
        int upperRank = ranks.get(upper(edge, reversed)).intValue();
        double bottom = layerTops[upperRank] + layerHeight(graph, layers.get(upperRank));
        double y = bottom + layeringConfig.getLayerDistance() / 2;
        bends.addPoint(sx, y);
        bends.addPoint(tx, y);
      }
    }
  }

  /**
   * The y offset of the port: the side a fixed north or south location names, else the bottom of
   * the upper and the top of the lower node.
   */
  private static double portY(GraphData graph, Edge edge, Node node, Object key, boolean bottom) {
    EdgeMap2 locations = graph.getDataProvider(key);
    Object location = locations == null ? null : locations.getObject(edge);
    if (location instanceof PortLocation && ((PortLocation) location).isFixed()) {
      PortSide2 side = ((PortLocation) location).getSide();
      if (side == PortSide2.NORTH) {
        bottom = false;
      } else if (side == PortSide2.SOUTH) {
        bottom = true;
      }
    }
    double half = graph.getHeight(node) / 2;
    return bottom ? half : -half;
  }
}
