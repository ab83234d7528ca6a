/*
 * Shared state and helpers of a tree routing pass. An instance carries the port constraints that
 * the pass assigns to edges it creates. The static helpers read node flags and the edge that a
 * parent is aligned to. RoutingResult is the shape of a placed subtree: its root's box, the
 * connector point where the edge from the parent enters, and the rectangles and segments the
 * subtree covers, from which the four border lines are built.
 */
package com.syvoto.tree.layout;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.Interval;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.TypedKey;
import com.syvoto.layout.core.BendList;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoutingStrategy {
  /** Key of the data provider that marks the root node of a tree. */
  public static final TypedKey<Boolean> ROOT_KEY =
      new TypedKey<Boolean>(RoutingStrategy.class, "RootDpKey");

  /** Key of the data provider that marks the out-edge whose target its source is centred over. */
  public static final TypedKey<Boolean> CRITICAL_EDGE_KEY =
      new TypedKey<Boolean>(RoutingStrategy.class, "CriticalEdgeDpKey");

  private final EdgeMap edgeConstraints;

  public RoutingStrategy(EdgeMap edgeConstraints) {
    this.edgeConstraints = edgeConstraints;
  }

  /** Port constraints of the edges created during the pass. */
  public EdgeMap getEdgeConstraints() {
    return edgeConstraints;
  }

  /** True when the graph has a data provider under key that is true for node. */
  public static boolean isSet(Node node, Object key) {
    EdgeMap2 dp = node.getGraph().getDataProvider(key);
    return dp != null && dp.asBoolean(node);
  }

  /**
   * Returns the first out-edge of node marked under CRITICAL_EDGE_KEY, or null when there is
   * none or no such data provider.
   */
  public static Edge findFirstEdge(Node node, GraphData graph) {
    EdgeMap2 critical = graph.getDataProvider(CRITICAL_EDGE_KEY);
    if (node == null || critical == null) {
      return null;
    }
    for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
      if (critical.asBoolean(ec.edge())) {
        return ec.edge();
      }
    }
    return null;
  }

  /**
   * Shape of a placed subtree. Coordinates start as the graph coordinates of the root node;
   * translate moves the whole shape and adds to offsetX and offsetY, so the final position of a
   * node is its own box plus the offsets of its result and of every result it was merged into.
   */
  public static class RoutingResult {
    /**
     * Box of a subtree's root node. It moves with the result that holds it.
     */
    public static final class Bounds {
      private double minX, minY, maxX, maxY;

      Bounds(double x, double y, double width, double height) {
        this.minX = x;
        this.minY = y;
        this.maxX = x + width;
        this.maxY = y + height;
      }

      void move(double dx, double dy) {
        minX += dx;
        maxX += dx;
        minY += dy;
        maxY += dy;
      }

      public double getMinX() {
        return minX;
      }

      public double getMinY() {
        return minY;
      }

      public double getMaxX() {
        return maxX;
      }

      public double getMaxY() {
        return maxY;
      }

      public double getWidth() {
        return maxX - minX;
      }

      public double getHeight() {
        return maxY - minY;
      }

      public double getCenterX() {
        return (minX + maxX) * 0.5;
      }

      public double getCenterY() {
        return (minY + maxY) * 0.5;
      }
    }

    private final Node node;

    private final Bounds bounds;

    /** The connector point, where the edge from the parent meets this subtree. */
    private double x, y;

    /** Total translation applied to this result. */
    public double offsetX, offsetY;

    /** Covered rectangles as {minX, minY, maxX, maxY}; segments are rectangles of zero width. */
    private final List<double[]> areas = new ArrayList<double[]>();

    /** Connector points added since the last finishConnector. */
    private final List<Point> connector = new ArrayList<Point>();

    public RoutingResult(Node node, double x, double y, double width, double height) {
      this.node = node;
      this.bounds = new Bounds(x, y, width, height);
      this.x = x + width * 0.5;
      this.y = y + height * 0.5;
      areas.add(new double[] {x, y, x + width, y + height});
    }

    /** The result of a single node at its current box in graph. */
    public RoutingResult(GraphData graph, Node node) {
      this(node, graph.getX(node), graph.getY(node), graph.getWidth(node), graph.getHeight(node));
    }

    public Node getNode() {
      return node;
    }

    public Bounds getBounds() {
      return bounds;
    }

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public double getLeft() {
      return extent(0, true);
    }

    public double getTop() {
      return extent(1, true);
    }

    public double getRight() {
      return extent(2, false);
    }

    public double getBottom() {
      return extent(3, false);
    }

    private double extent(int index, boolean min) {
      double v = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
      for (double[] a : areas) {
        v = min ? Math.min(v, a[index]) : Math.max(v, a[index]);
      }
      return v;
    }

    public void translate(double dx, double dy) {
      for (double[] a : areas) {
        a[0] += dx;
        a[2] += dx;
        a[1] += dy;
        a[3] += dy;
      }
      for (int i = 0; i < connector.size(); i++) {
        Point p = connector.get(i);
        connector.set(i, new Point(p.getX() + dx, p.getY() + dy));
      }
      bounds.move(dx, dy);
      x += dx;
      y += dy;
      offsetX += dx;
      offsetY += dy;
    }

    /** Adds the area covered by other, as it lies now, to this shape. */
    public void merge(RoutingResult other) {
      for (double[] a : other.areas) {
        areas.add(a.clone());
      }
    }

    /** Adds the path of edge, in graph coordinates, to this shape. */
    public void merge(GraphData graph, Edge edge) {
      BendList bends = graph.getBends(edge);
      Point prev = graph.getSourcePosition(edge);
      for (int i = 0; i <= bends.size(); i++) {
        Point p = i < bends.size() ? bends.getPoint(i) : graph.getTargetPosition(edge);
        addSegment(prev.getX(), prev.getY(), p.getX(), p.getY());
        prev = p;
      }
    }

    /** Replaces the covered area by the given rectangle; the connector stays where it is. */
    public void setBounds(double x, double y, double width, double height) {
      areas.clear();
      areas.add(new double[] {x, y, x + width, y + height});
    }

    /** Adds the segments between consecutive bends to this shape. */
    public void includeBends(BendList bends) {
      for (int i = 1; i < bends.size(); i++) {
        Point p = bends.getPoint(i - 1);
        Point q = bends.getPoint(i);
        addSegment(p.getX(), p.getY(), q.getX(), q.getY());
      }
    }

    /** Adds the segment from (x1, y1) to (x2, y2), as its bounding rectangle, to this shape. */
    public void addSegment(double x1, double y1, double x2, double y2) {
      areas.add(new double[] {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)});
    }

    /** Appends a point to the connector, which runs from the connector point outwards. */
    public void addConnectorPoint(double px, double py) {
      connector.add(new Point(px, py));
    }

    /**
     * Adds the connector path to the shape and moves the connector point to its last point.
     */
    public void finishConnector() {
      double px = x, py = y;
      for (Point p : connector) {
        addSegment(px, py, p.getX(), p.getY());
        px = p.getX();
        py = p.getY();
      }
      connector.clear();
      x = px;
      y = py;
    }

    /**
     * Returns the border line of the shape seen from side 0 (top), 1 (right), 2 (bottom) or 3
     * (left): over the positions along the side, the coordinate of the outermost covered point.
     */
    public Interval getInterval(int side) {
      final boolean horizontal = side == 0 || side == 2;
      final boolean far = side == 1 || side == 2;
      final int lo = horizontal ? 0 : 1;
      final int hi = horizontal ? 2 : 3;
      final int valueIndex = side == 0 ? 1 : side == 1 ? 2 : side == 2 ? 3 : 0;
      double[] cuts = new double[areas.size() * 2];
      for (int i = 0; i < areas.size(); i++) {
        cuts[2 * i] = areas.get(i)[lo];
        cuts[2 * i + 1] = areas.get(i)[hi];
      }
      Arrays.sort(cuts);
      Interval border = null;
      // elementary ranges: each cut itself, then the open range up to the next cut
      for (int i = 0; i < cuts.length; i++) {
        if (i > 0 && cuts[i] == cuts[i - 1]) {
          continue;
        }
        double start = cuts[i];
        double end = start;
        for (int step = 0; step < 2; step++) {
          if (step == 1) {
            int j = i + 1;
            while (j < cuts.length && cuts[j] == start) {
              j++;
            }
            if (j == cuts.length) {
              break;
            }
            end = cuts[j];
          }
          double mid = (start + end) * 0.5;
          boolean covered = false;
          double value = far ? -Double.MAX_VALUE : Double.MAX_VALUE;
          for (double[] a : areas) {
            if (a[lo] <= mid && mid <= a[hi] && (step == 0 || a[lo] < a[hi])) {
              covered = true;
              value = far ? Math.max(value, a[valueIndex]) : Math.min(value, a[valueIndex]);
            }
          }
          if (covered) {
            if (border == null) {
              border = new Interval(start, end, value);
            } else {
              border.add(start, end, value);
            }
          }
        }
      }
      return border;
    }
  }
}
