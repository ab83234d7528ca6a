/*
 * The radial layout. Nodes go on concentric circles by their layer: BFS layers by breadth-first
 * distance from the most central node of each component (largest closeness), HIERARCHICAL uses
 * the topological layering of A.C.E.KA. A single node on layer 0 sits in the centre. Each node's
 * parent is a neighbour on the nearest inner layer; a parent's sector is split among its children
 * by their subtrees' leaf counts, and a node sits in the middle of its sector. Each circle's radius
 * keeps the circles of the node diagonals, plus MIN_DISTANCE, apart within the circle and from the
 * circle inside it. Edges are drawn per RoutingStyle by routing.PolarRoutes.
 */
package com.syvoto.A.C.H;

import java.util.ArrayList;
import java.util.List;

import com.syvoto.A.C.E.KA;
import com.syvoto.geom.BreadthFirst;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.PortCounter;
import com.syvoto.geom.WeightAssigner;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.GraphData;
import com.syvoto.routing.LayoutMode;
import com.syvoto.routing.PolarGeometry.PolarPoint;
import com.syvoto.routing.PolarRoutes;
import com.syvoto.routing.RoutingStyle;

/**
 * Places the nodes on concentric circles around a centre.
 */
public class RadialLayout extends AbstractLayoutStage
{
  /** The least distance between the diagonal circles of two nodes. */
  static final double MIN_DISTANCE = 30;

  private LayoutMode layoutMode = LayoutMode.BFS;
  private RoutingStyle routingStyle = RoutingStyle.POLYLINE;

  public void setLayoutMode(LayoutMode layoutMode)
  {
    this.layoutMode = layoutMode;
  }

  public void setRoutingStyle(RoutingStyle routingStyle)
  {
    this.routingStyle = routingStyle;
  }

  @Override
  public void doLayoutCore(GraphData graph)
  {
    if (graph.isEmpty()) {
      return;
    }
    final int n = graph.nodeCount();
    final DataMap layerMap = graph.createNodeMap();
    final int layerCount = layoutMode == LayoutMode.HIERARCHICAL
        ? new KA().countLayers(graph, layerMap, new EdgeList()) : bfsLayers(graph, layerMap);
    final int[] layer = new int[n];
    final int[] parentOf = new int[n];
    final List<List<Node>> layers = new ArrayList<>();
    final List<List<Node>> children = new ArrayList<>();
    for (int k = 0; k < layerCount; k++) {
      layers.add(new ArrayList<>());
    }
    for (int i = 0; i <= n; i++) {
      children.add(new ArrayList<>());
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      layer[nc.node().index()] = layerMap.asInt(nc.node());
      layers.get(layerMap.asInt(nc.node())).add(nc.node());
    }
    graph.disposeNodeMap(layerMap);

    // parent: the neighbour on the nearest inner layer; the roots hang below a virtual root (n)
    for (List<Node> nodes : layers) {
      for (Node v : nodes) {
        Node parent = null;
        for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
          final int l = layer[nc.node().index()];
          if (l < layer[v.index()] && (parent == null || l > layer[parent.index()])) {
            parent = nc.node();
          }
        }
        parentOf[v.index()] = parent == null ? n : parent.index();
        children.get(parentOf[v.index()]).add(v);
      }
    }
    final double[] leaves = new double[n + 1];
    for (int k = layerCount - 1; k >= 0; k--) {
      for (Node v : layers.get(k)) {
        leaves[v.index()] = Math.max(1, leaves[v.index()]);
        leaves[parentOf[v.index()]] += leaves[v.index()];
      }
    }

    // sectors, outward from the virtual root's full circle
    final double[] start = new double[n + 1];
    final double[] width = new double[n + 1];
    width[n] = 2 * Math.PI;
    sector(children, n, start, width, leaves);
    for (List<Node> nodes : layers) {
      for (Node v : nodes) {
        sector(children, v.index(), start, width, leaves);
      }
    }

    // radii: apart on the circle (chord of the sector) and from the circle inside
    final double[] radius = new double[layerCount];
    double innerHalf = 0;
    for (int k = 0; k < layerCount; k++) {
      double half = 0;
      for (Node v : layers.get(k)) {
        half = Math.max(half, diagonal(graph, v) / 2);
      }
      double r = k == 0 ? 0 : radius[k - 1] + innerHalf + MIN_DISTANCE + half;
      for (Node v : layers.get(k)) {
        if (layers.get(k).size() > 1) {
          r = Math.max(r, (diagonal(graph, v) + MIN_DISTANCE)
              / (2 * Math.sin(Math.min(width[v.index()], Math.PI) / 2)));
        }
      }
      radius[k] = r;
      innerHalf = half;
    }

    final PolarPoint[] place = new PolarPoint[n];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final int i = nc.node().index();
      place[i] = PolarPoint.create(radius[layer[i]], start[i] + width[i] / 2);
      graph.setCenterXY(nc.node(), place[i].radius * Math.cos(place[i].angle),
          place[i].radius * Math.sin(place[i].angle));
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      PolarPoint s = place[e.source().index()];
      PolarPoint t = place[e.target().index()];
      // a centre node takes the other end's angle, so its edges leave it straight
      s = s.radius == 0 ? PolarPoint.create(0, t.angle) : s;
      t = t.radius == 0 ? PolarPoint.create(0, s.angle) : t;
      graph.getBends(e).clear();
      for (Object o : PolarRoutes.route(s, t, e, routingStyle)) {
        final PolarPoint p = (PolarPoint) o;
        graph.getBends(e).addPoint(p.radius * Math.cos(p.angle), p.radius * Math.sin(p.angle));
      }
    }
  }

  /**
   * Writes the breadth-first layer of each node from the most central node of its component and
   * returns the layer count.
   */
  private static int bfsLayers(GraphData graph, DataMap layers)
  {
    final DataMap closeness = graph.createNodeMap();
    final DataMap component = graph.createNodeMap();
    WeightAssigner.assignNodeCosts(graph, closeness, false, null);
    final Node[] centre = new Node[PortCounter.count(graph, component)];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final int c = component.asInt(nc.node());
      if (centre[c] == null || closeness.asDouble(nc.node()) > closeness.asDouble(centre[c])) {
        centre[c] = nc.node();
      }
    }
    graph.disposeNodeMap(component);
    graph.disposeNodeMap(closeness);
    return BreadthFirst.breadthFirst(graph, new NodeStack(centre), layers).length;
  }

  /** Splits the sector of node p among its children by their leaf counts. */
  private static void sector(List<List<Node>> children, int p, double[] start, double[] width,
      double[] leaves)
  {
    double next = start[p];
    for (Node c : children.get(p)) {
      start[c.index()] = next;
      width[c.index()] = width[p] * leaves[c.index()] / leaves[p];
      next += width[c.index()];
    }
  }

  private static double diagonal(GraphData graph, Node v)
  {
    return Math.hypot(graph.getWidth(v), graph.getHeight(v));
  }
}
