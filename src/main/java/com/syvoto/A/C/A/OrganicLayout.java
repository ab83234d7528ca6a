/*
 * The organic layout. Each connected component runs on its own (the component stage packs them in
 * rows): the node positions come from the force run of layout.force with OrganicLayouter's forces,
 * the nodes moving until the damping schedule stops them; with star style RADIAL a star component
 * is laid out by RadialLayout instead, and with cycle style CIRCULAR a component that is one
 * simple cycle is put on a circle by CircularLayouter after the forces ran. Then OverlapRemovalStage pushes apart
 * the node boxes that come closer than the minimum node distance, and every edge is reset to a
 * straight line between its end nodes' centres. Chains (RoutingStyle) and parallel nodes
 * (NodeShape) are placed by the forces alone: no part lays those substructures out apart.
 */
package com.syvoto.A.C.A;

import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.AbstractLayoutStage;
import com.syvoto.layout.core.BoundsCalculator;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.force.CircularLayouter;
import com.syvoto.layout.force.DefaultForceLayouter;
import com.syvoto.layout.force.NodeShape;
import com.syvoto.layout.force.RadialLayout;
import com.syvoto.layout.force.RoutingStyle;

public class OrganicLayout extends AbstractLayoutStage {
  private final DefaultForceLayouter forces = new DefaultForceLayouter(true);
  private double minimumNodeDistance = 10;
  private CycleStyle cycleStyle;
  private StarStyle starStyle;
  private NodeShape parallelStyle = NodeShape.NONE;

  public OrganicLayout() {
    forces.setNodeDistance(minimumNodeDistance);
    setOrientationStageEnabled(false);
  }

  /**
   * Sets the cycle style; null handles cycles by the forces alone.
   */
  public void setCycleStyle(CycleStyle style) {
    cycleStyle = style;
  }

  /**
   * Sets the chain style; only NONE (chains placed by the forces) is available.
   */
  public void setChainStyle(RoutingStyle style) {
    if (style != RoutingStyle.NONE) {
      throw new IllegalArgumentException("No chain layout for style " + style);
    }
  }

  /**
   * Sets the star style; null handles stars by the forces alone.
   */
  public void setStarStyle(StarStyle style) {
    starStyle = style;
  }

  /**
   * Sets the parallel style. It is kept only: no part lays out parallel nodes apart, so the
   * forces place them whatever the style.
   */
  public void setParallelStyle(NodeShape style) {
    parallelStyle = style;
  }

  public void setSeed(long seed) {
    forces.setSeed(seed);
  }

  /**
   * Sets the iteration limit of the force run (0: none; default 1000).
   */
  public void setMaxIterations(int maxIterations) {
    forces.setMaxIterations(maxIterations);
  }

  /**
   * Sets the time limit of the force run in milliseconds (0: none; default 30000).
   */
  public void setMaxTime(long maxTime) {
    forces.setMaxTime(maxTime);
  }

  /**
   * Sets the distance the node boxes keep from each other at the end (default 10).
   */
  public void setMinimumNodeDistance(double distance) {
    minimumNodeDistance = distance;
    forces.setNodeDistance(distance);
  }

  @Override
  public void doLayoutCore(GraphData graph) {
    if (graph.nodeCount() == 0) {
      return;
    }
    if (starStyle == StarStyle.RADIAL && isStar(graph)) {
      RadialLayout radial = new RadialLayout();
      radial.setMinDistance(minimumNodeDistance);
      radial.visitGraph(graph);
    } else {
      forces.visitGraph(graph);
      if (cycleStyle == CycleStyle.CIRCULAR && isCycle(graph)) {
        CircularLayouter circle = new CircularLayouter();
        circle.setCenter(centre(graph));
        circle.visitGraph(graph);
      }
    }
    new OverlapRemovalStage(minimumNodeDistance).visitGraph(graph);
    BoundsCalculator.update(graph, true);
  }

  /**
   * At least three nodes, one of them joined to all others, and one edge fewer than nodes.
   */
  private static boolean isStar(GraphData graph) {
    int n = graph.nodeCount();
    if (n < 3 || graph.edgeCount() != n - 1) {
      return false;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().degree() == n - 1 && distinctNeighbours(nc.node()) == n - 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * At least three nodes, each with two distinct neighbours, as many edges as nodes, connected.
   */
  private static boolean isCycle(GraphData graph) {
    int n = graph.nodeCount();
    if (n < 3 || graph.edgeCount() != n) {
      return false;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().degree() != 2 || distinctNeighbours(nc.node()) != 2) {
        return false;
      }
    }
    return com.syvoto.geom.ConnectivityCheck.isConnected(graph);
  }

  private static int distinctNeighbours(Node node) {
    java.util.Set<Node> seen = new java.util.HashSet<>();
    for (NodeCursor nc = node.neighbors(); nc.ok(); nc.next()) {
      if (nc.node() != node) {
        seen.add(nc.node());
      }
    }
    return seen.size();
  }

  private static Point centre(GraphData graph) {
    double x = 0;
    double y = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      x += graph.getCenterX(node);
      y += graph.getCenterY(node);
    }
    return new Point(x / graph.nodeCount(), y / graph.nodeCount());
  }
}
