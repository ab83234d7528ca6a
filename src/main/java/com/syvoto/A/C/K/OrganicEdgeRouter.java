/*
 * Organic edge router: routes the edges marked true under AFFECTED_EDGES_KEY (every edge when no map
 * is registered there) as polylines from their source port to their target port that bend around
 * the boxes of the nodes in their way, keeping a distance to them; the nodes stay where they are
 * and self-loops are left alone. A route is the shortest path over the corners of the node boxes
 * grown by that distance, searched first among the nodes near the edge and then in ever larger
 * regions; where no route keeps the distance (nodes too close), one that only keeps out of the
 * boxes is taken, and where none exists the edge keeps its path. createSpacingStage() gives the
 * stage that makes room for the routes before they are made. With setRouteAll(true) every marked
 * edge is routed anew, otherwise an edge whose present path already keeps out of every node box
 * keeps it.
 */
package com.syvoto.A.C.K;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;
import com.syvoto.geom.TypedKey2;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.BoundingBox;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.LayoutHost;
import com.syvoto.layout.core.LayoutStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrganicEdgeRouter implements LayoutHost {
  /**
   * Edge key: the edges to route.
   */
  public static final TypedKey2<Boolean> AFFECTED_EDGES_KEY = new TypedKey2<Boolean>(OrganicEdgeRouter.class, "AffectedEdgesKey");

  /**
   * The distance the routes keep from the node boxes.
   */
  private final double distance = 10;

  private boolean routeAll;

  /**
   * Whether every marked edge is routed anew (true) or only those whose path crosses a node box.
   */
  public void setRouteAll(boolean routeAll) {
    this.routeAll = routeAll;
  }

  /**
   * A new stage that grows every node by the routes' distance on each side while the stages after
   * it run, so that a stage keeping the grown boxes apart leaves room for a route between any two
   * nodes.
   */
  public LayoutStage createSpacingStage() {
    return new SpacingStage(distance);
  }

  @Override
  public void visitGraph(GraphData graph) {
    EdgeMap2 marked = graph.getDataProvider(AFFECTED_EDGES_KEY);
    Node[] nodes = graph.getNodeArray();
    double[][] boxes = new double[nodes.length][];
    for (int i = 0; i < nodes.length; i++) {
      Bounds2 b = graph.getBounds(nodes[i]);
      boxes[i] = new double[] {b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight()};
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop() || marked != null && !marked.asBoolean(e)) {
        continue;
      }
      int s = indexOf(nodes, e.source());
      int t = indexOf(nodes, e.target());
      Point[] path = currentPath(graph, e);
      if (!routeAll && isClear(path, boxes, s, t)) {
        continue;
      }
      Point p = path[0];
      Point q = path[path.length - 1];
      Point[] route = route(p, q, s, t, boxes, distance);
      if (route == null) {
        route = route(p, q, s, t, boxes, 0);
      }
      if (route != null) {
        graph.setPath(e, new PointPath(route));
      }
    }
  }

  private static int indexOf(Node[] nodes, Node node) {
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] == node) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Source port, bends and target port of the edge, in absolute coordinates.
   */
  private static Point[] currentPath(GraphData graph, Edge e) {
    BendList bends = graph.getBends(e);
    Point[] path = new Point[bends.size() + 2];
    path[0] = graph.getSourcePosition(e);
    for (int i = 0; i < bends.size(); i++) {
      path[i + 1] = bends.getPoint(i);
    }
    path[path.length - 1] = graph.getTargetPosition(e);
    return path;
  }

  /**
   * True if no segment of the path enters a node box; the first segment may leave the source box
   * and the last one enter the target box.
   */
  private static boolean isClear(Point[] path, double[][] boxes, int s, int t) {
    double g = -1e-6;
    for (int i = 0; i + 1 < path.length; i++) {
      for (int k = 0; k < boxes.length; k++) {
        if (k == s && i == 0 || k == t && i + 2 == path.length) {
          continue;
        }
        if (crosses(path[i].getX(), path[i].getY(), path[i + 1].getX(), path[i + 1].getY(), boxes[k], g)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The shortest route from p to q over the corners of the node boxes grown by d that keeps (a
   * hair less than) d from every box, or null if there is none. The corners are taken from the
   * boxes within reach of the straight line, a reach that grows until a route is found or every
   * box is in.
   */
  private static Point[] route(Point p, Point q, int s, int t, double[][] boxes, double d) {
    // the obstacles are a little smaller than the boxes whose corners the route runs over, so a
    // route along the side of a grown box does not count as entering it
    double g = d - 1e-6 - d * 1e-3;
    double diagonal = 0;
    for (double[] b : boxes) {
      diagonal = Math.max(diagonal, Math.hypot(b[2] - b[0] + 2 * d, b[3] - b[1] + 2 * d));
    }
    double px = p.getX();
    double py = p.getY();
    double qx = q.getX();
    double qy = q.getY();
    double reach = 2 * d + 1;
    while (true) {
      // vertices: 0 is p, 1 is q, then the corners of the grown boxes within reach
      List<double[]> vertices = new ArrayList<double[]>();
      vertices.add(new double[] {px, py});
      vertices.add(new double[] {qx, qy});
      boolean all = true;
      for (double[] b : boxes) {
        if (distance(px, py, qx, qy, b, d) > reach) {
          all = false;
          continue;
        }
        for (int c = 0; c < 4; c++) {
          vertices.add(new double[] {c % 2 == 0 ? b[0] - d : b[2] + d, c < 2 ? b[1] - d : b[3] + d});
        }
      }
      // the vertices lie within reach + diagonal of the straight line, and so do all segments
      // between them, so only the boxes within that distance can be in the way
      List<Integer> obstacles = new ArrayList<Integer>();
      for (int k = 0; k < boxes.length; k++) {
        if (distance(px, py, qx, qy, boxes[k], g) <= reach + diagonal) {
          obstacles.add(k);
        }
      }
      Point[] found = search(vertices, obstacles, boxes, s, t, g);
      if (found != null || all) {
        return found;
      }
      reach *= 4;
    }
  }

  /**
   * Distance from the segment to the box grown by g.
   */
  private static double distance(double ax, double ay, double bx, double by, double[] box, double g) {
    if (crosses(ax, ay, bx, by, box, g)) {
      return 0;
    }
    double x1 = box[0] - g;
    double y1 = box[1] - g;
    double x2 = box[2] + g;
    double y2 = box[3] + g;
    // for a segment and a box apart, the distance is taken at an end of the one or a corner of
    // the other
    double result = Math.min(Math.hypot(Math.max(0, Math.max(x1 - ax, ax - x2)), Math.max(0, Math.max(y1 - ay, ay - y2))),
        Math.hypot(Math.max(0, Math.max(x1 - bx, bx - x2)), Math.max(0, Math.max(y1 - by, by - y2))));
    double dx = bx - ax;
    double dy = by - ay;
    double length2 = dx * dx + dy * dy;
    for (int c = 0; c < 4 && length2 > 0; c++) {
      double cx = c % 2 == 0 ? x1 : x2;
      double cy = c < 2 ? y1 : y2;
      double f = Math.max(0, Math.min(1, ((cx - ax) * dx + (cy - ay) * dy) / length2));
      result = Math.min(result, Math.hypot(ax + f * dx - cx, ay + f * dy - cy));
    }
    return result;
  }

  /**
   * A* over the visibility graph of the vertices, with the straight distance to q as estimate;
   * visibility is tested only for the pairs whose segment would shorten a path.
   */
  private static Point[] search(List<double[]> vertices, List<Integer> obstacles, double[][] boxes, int s, int t,
      double g) {
    int n = vertices.size();
    double[] q = vertices.get(1);
    // p and q are always usable, a corner only outside every obstacle
    boolean[] usable = new boolean[n];
    double[] estimate = new double[n];
    for (int i = 0; i < n; i++) {
      double[] v = vertices.get(i);
      usable[i] = true;
      estimate[i] = Math.hypot(q[0] - v[0], q[1] - v[1]);
      for (int k = 0; i >= 2 && k < obstacles.size(); k++) {
        if (crosses(v[0], v[1], v[0], v[1], boxes[obstacles.get(k)], g)) {
          usable[i] = false;
          break;
        }
      }
    }
    double[] dist = new double[n];
    int[] prev = new int[n];
    boolean[] done = new boolean[n];
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    dist[0] = 0;
    prev[0] = -1;
    while (true) {
      int u = -1;
      for (int i = 0; i < n; i++) {
        if (usable[i] && !done[i] && dist[i] < Double.POSITIVE_INFINITY
            && (u < 0 || dist[i] + estimate[i] < dist[u] + estimate[u])) {
          u = i;
        }
      }
      if (u < 0) {
        return null;
      }
      if (u == 1) {
        break;
      }
      done[u] = true;
      double[] a = vertices.get(u);
      for (int v = 1; v < n; v++) {
        if (!usable[v] || done[v]) {
          continue;
        }
        double[] b = vertices.get(v);
        double length = dist[u] + Math.hypot(b[0] - a[0], b[1] - a[1]);
        if (length < dist[v] && visible(a, b, u, v, obstacles, boxes, s, t, g)) {
          dist[v] = length;
          prev[v] = u;
        }
      }
    }
    List<Point> route = new ArrayList<Point>();
    for (int v = 1; v >= 0; v = prev[v]) {
      double[] a = vertices.get(v);
      route.add(0, new Point(a[0], a[1]));
    }
    return route.toArray(new Point[route.size()]);
  }

  /**
   * True if the segment from a to b enters no obstacle; the source box does not count for a
   * segment from p (vertex 0), nor the target box for one to q (vertex 1).
   */
  private static boolean visible(double[] a, double[] b, int u, int v, List<Integer> obstacles, double[][] boxes,
      int s, int t, double g) {
    for (int k : obstacles) {
      if (k == s && (u == 0 || v == 0) || k == t && (u == 1 || v == 1)) {
        continue;
      }
      if (crosses(a[0], a[1], b[0], b[1], boxes[k], g)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True if the segment meets the box (x1, y1, x2, y2) grown by g on each side (shrunk for g < 0)
   * in more than a point.
   */
  private static boolean crosses(double ax, double ay, double bx, double by, double[] box, double g) {
    double x1 = box[0] - g;
    double y1 = box[1] - g;
    double x2 = box[2] + g;
    double y2 = box[3] + g;
    double dx = bx - ax;
    double dy = by - ay;
    if (dx == 0 && dy == 0) {
      return ax > x1 && ax < x2 && ay > y1 && ay < y2;
    }
    if (Math.max(ax, bx) <= x1 || Math.min(ax, bx) >= x2 || Math.max(ay, by) <= y1 || Math.min(ay, by) >= y2) {
      return false;
    }
    // clip the segment's parameter range [0, 1] to the slab of each axis
    double[] range = {0, 1};
    return clip(-dx, ax - x1, range) && clip(dx, x2 - ax, range) && clip(-dy, ay - y1, range)
        && clip(dy, y2 - ay, range) && range[0] < range[1];
  }

  private static boolean clip(double denominator, double numerator, double[] range) {
    if (denominator == 0) {
      return numerator > 0;
    }
    double r = numerator / denominator;
    if (denominator < 0) {
      range[0] = Math.max(range[0], r);
    } else {
      range[1] = Math.min(range[1], r);
    }
    return true;
  }

  /**
   * Grows every node by the distance on each side, runs the stages after it and then gives every
   * node its size back around its centre; a node no stage moved gets back exactly its old box.
   */
  static final class SpacingStage extends LayoutStage {
    private final double distance;

    SpacingStage(double distance) {
      this.distance = distance;
    }

    @Override
    public void visitGraph(GraphData graph) {
      Node[] nodes = graph.getNodeArray();
      double[] old = new double[4 * nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        BoundingBox b = graph.getLayout(nodes[i]);
        old[4 * i] = b.getX();
        old[4 * i + 1] = b.getY();
        old[4 * i + 2] = b.getWidth();
        old[4 * i + 3] = b.getHeight();
        b.setSize(b.getWidth() + 2 * distance, b.getHeight() + 2 * distance);
        b.setLocation(old[4 * i] - distance, old[4 * i + 1] - distance);
      }
      try {
        notifyNext(graph);
      } finally {
        for (int i = 0; i < nodes.length; i++) {
          BoundingBox b = graph.getLayout(nodes[i]);
          double x = b.getX();
          double y = b.getY();
          b.setSize(old[4 * i + 2], old[4 * i + 3]);
          if (x == old[4 * i] - distance && y == old[4 * i + 1] - distance) {
            b.setLocation(old[4 * i], old[4 * i + 1]);
          } else {
            b.setLocation(x + distance, y + distance);
          }
        }
      }
    }
  }
}
