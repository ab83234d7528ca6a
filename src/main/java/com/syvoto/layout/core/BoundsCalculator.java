/*
 * Static layout helpers on a GraphData: the bounding box of a set of nodes (with their edges and
 * labels if asked), moving nodes with the bends between them, and resetting edge paths to straight
 * lines between the node centers.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.Point;
import com.syvoto.geom.Rectangle;

import java.util.HashSet;
import java.util.Set;

public final class BoundsCalculator {
  private BoundsCalculator() {
  }

  /**
   * Returns the box around the given nodes; an empty cursor gives width and height -1.
   */
  public static Rectangle calculateBounds(GraphData graph, NodeCursor nodes) {
    return calculateBounds(graph, nodes, null, false);
  }

  /**
   * Returns the box around the given nodes and the paths of the given edges.
   */
  public static Rectangle calculateBounds(GraphData graph, NodeCursor nodes, EdgeCursor edges) {
    return calculateBounds(graph, nodes, edges, false);
  }

  /**
   * Returns the box around the given nodes and edge paths, with the boxes of their labels if
   * includeLabels is set. Edges may be null.
   */
  public static Rectangle calculateBounds(GraphData graph, NodeCursor nodes, EdgeCursor edges, boolean includeLabels) {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      Node n = nodes.node();
      add(box, graph.getX(n), graph.getY(n));
      add(box, graph.getX(n) + graph.getWidth(n), graph.getY(n) + graph.getHeight(n));
      if (includeLabels) {
        Anchorable[] labels = graph.getEdgesOf(n);
        for (int i = 0; i < labels.length; i++) {
          addLabel(box, labels[i]);
        }
      }
    }
    if (edges != null) {
      for (edges.toFirst(); edges.ok(); edges.next()) {
        Edge e = edges.edge();
        add(box, graph.getSourcePosition(e));
        add(box, graph.getTargetPosition(e));
        BendList bends = graph.getBends(e);
        for (int i = 0; i < bends.size(); i++) {
          add(box, bends.getPoint(i));
        }
        if (includeLabels) {
          EdgeLabel[] labels = graph.getNodesOf(e);
          for (int i = 0; i < labels.length; i++) {
            addLabel(box, labels[i]);
          }
        }
      }
    }
    if (box[0] > box[2]) {
      return new Rectangle(0, 0, -1, -1);
    }
    return new Rectangle(box[0], box[1], box[2] - box[0], box[3] - box[1]);
  }

  private static void add(double[] box, Point p) {
    add(box, p.getX(), p.getY());
  }

  private static void add(double[] box, double x, double y) {
    box[0] = Math.min(box[0], x);
    box[1] = Math.min(box[1], y);
    box[2] = Math.max(box[2], x);
    box[3] = Math.max(box[3], y);
  }

  private static void addLabel(double[] box, Positioned label) {
    if (label.getBox() != null) {
      com.syvoto.geom.Bounds2 b = label.getBox().getBounds();
      add(box, b.getX(), b.getY());
      add(box, b.getX() + b.getWidth(), b.getY() + b.getHeight());
    }
  }

  /**
   * Moves the given nodes by (dx, dy), together with the bends of the edges between them.
   */
  public static void translate(GraphData graph, NodeCursor nodes, double dx, double dy) {
    Set<Node> moved = new HashSet<>();
    for (nodes.toFirst(); nodes.ok(); nodes.next()) {
      graph.moveNode(nodes.node(), dx, dy);
      moved.add(nodes.node());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (moved.contains(e.source()) && moved.contains(e.target())) {
        BendList bends = graph.getBends(e);
        for (int i = 0; i < bends.size(); i++) {
          Point p = bends.getPoint(i);
          bends.setPoint(i, p.getX() + dx, p.getY() + dy);
        }
      }
    }
  }

  /**
   * Makes every edge a straight line: removes its bends and, if resetPorts is set, moves its end
   * points to the node centers.
   */
  public static void update(GraphData graph, boolean resetPorts) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      update(graph, ec.edge(), resetPorts);
    }
  }

  /**
   * Removes the bends of one edge and, if resetPorts is set, moves its end points to the node
   * centers.
   */
  public static void update(GraphData graph, Edge edge, boolean resetPorts) {
    BendList bends = graph.getBends(edge);
    bends.clear();
    if (resetPorts) {
      bends.addPointObject(Point.ORIGIN);
      bends.insertPoint(Point.ORIGIN);
    }
  }
}
