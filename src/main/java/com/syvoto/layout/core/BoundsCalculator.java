/*
 * Static layout helpers on a GraphData: the bounding box of a set of nodes (with their edges and
 * labels if asked), moving nodes with the bends between them, resetting edge paths to straight
 * lines between the node centers, turning an edge path around (reverse), and packing boxes in
 * rows (arrangeInRows).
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

  /**
   * Turns the path around for an edge about to be reversed: the bends in opposite order, and the
   * source and target points swapped.
   */
  public static void reverse(BendList bends) {
    java.util.List<Point> points = new java.util.ArrayList<>();
    for (int i = bends.size() - 1; i >= 0; i--) {
      points.add(bends.getPoint(i));
    }
    bends.clear();
    for (Point p : points) {
      bends.addPoint(p.getX(), p.getY());
    }
    Point first = bends.getFirst();
    bends.addPointObject(bends.getLast());
    bends.insertPoint(first);
  }

  /**
   * Packs the boxes in rows, in their order, moving each box (its size stays). The row width is
   * chosen so that the packing comes close to the aspect ratio (width / height), but at least the
   * widest box. Boxes sit at the top of their row; alignment places them along the row: LEADING
   * at the left, TRAILING at the right, CENTER in the middle, JUSTIFY spread over the full width.
   * bounds receives the box around the packing, which starts at (0, 0). Returns the row count.
   */
  public static int arrangeInRows(Rectangle[] boxes, Rectangle bounds, double aspectRatio, Alignment alignment) {
    if (boxes.length == 0) {
      bounds.setFrame(0, 0, 0, 0);
      return 0;
    }
    double area = 0;
    double widest = 0;
    for (Rectangle r : boxes) {
      area += r.width * r.height;
      widest = Math.max(widest, r.width);
    }
    double rowLimit = Math.max(widest, Math.sqrt(area * aspectRatio));
    int[] rowStart = new int[boxes.length + 1];
    int rows = 0;
    double x = 0;
    for (int i = 0; i < boxes.length; i++) {
      if (i == 0 || x > 0 && x + boxes[i].width > rowLimit) {
        rowStart[rows++] = i;
        x = 0;
      }
      x += boxes[i].width;
    }
    rowStart[rows] = boxes.length;
    double width = 0;
    for (int row = 0; row < rows; row++) {
      width = Math.max(width, rowWidth(boxes, rowStart[row], rowStart[row + 1]));
    }
    double y = 0;
    for (int row = 0; row < rows; row++) {
      int first = rowStart[row];
      int end = rowStart[row + 1];
      double free = width - rowWidth(boxes, first, end);
      double gap = 0;
      x = 0;
      if (alignment == Alignment.TRAILING) {
        x = free;
      } else if (alignment == Alignment.CENTER) {
        x = free / 2;
      } else if (alignment == Alignment.JUSTIFY && end - first > 1) {
        gap = free / (end - first - 1);
      }
      double height = 0;
      for (int i = first; i < end; i++) {
        boxes[i].x = x;
        boxes[i].y = y;
        x += boxes[i].width + gap;
        height = Math.max(height, boxes[i].height);
      }
      y += height;
    }
    bounds.setFrame(0, 0, width, y);
    return rows;
  }

  private static double rowWidth(Rectangle[] boxes, int first, int end) {
    double w = 0;
    for (int i = first; i < end; i++) {
      w += boxes[i].width;
    }
    return w;
  }
}
