/*
 * Route layout of a node and the edges that leave it (source entries) and enter it (target
 * entries): a box, the border of the attached node (insets), the segments drawn so far and the
 * translation applied to all of them. Coordinates are absolute; setOffset moves everything.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NodeLayout {
  private double minX = Double.POSITIVE_INFINITY;
  private double minY = Double.POSITIVE_INFINITY;
  private double maxX = Double.NEGATIVE_INFINITY;
  private double maxY = Double.NEGATIVE_INFINITY;

  private double offsetX;
  private double offsetY;

  private NodeInsets insets;

  private final List<Object> sourceEdges = new ArrayList<Object>();
  private final List<Object> targetEdges = new ArrayList<Object>();

  /** Segments as {x1, y1, x2, y2}. */
  private final List<double[]> segments = new ArrayList<double[]>();

  NodeLayout() {
  }

  /**
   * The layout of a single edge: one entry at its source position, which both lists hold, in a
   * box spanning both end positions.
   */
  NodeLayout(final GraphData graph, final Edge edge) {
    final Point source = graph.getSourcePosition(edge);
    final Point target = graph.getTargetPosition(edge);
    final EdgeEntry entry = new EdgeEntry(edge, source.getX(), source.getY(), source);
    sourceEdges.add(entry);
    targetEdges.add(entry);
    include(source.getX(), source.getY());
    include(target.getX(), target.getY());
  }

  public void setBounds(final Bounds2 bounds) {
    setBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
  }

  public void setBounds(final double x, final double y, final double width, final double height) {
    minX = x;
    minY = y;
    maxX = x + width;
    maxY = y + height;
  }

  public double getX() {
    return minX;
  }

  public double getY() {
    return minY;
  }

  public double getMaxX() {
    return maxX;
  }

  public double getMaxY() {
    return maxY;
  }

  /** Top of the box. */
  public double getPosition() {
    return minY;
  }

  /** Bottom of the box. */
  public double getExtent() {
    return maxY;
  }

  public double getOffsetX() {
    return offsetX;
  }

  public double getOffsetY() {
    return offsetY;
  }

  public NodeInsets getInsets() {
    return insets;
  }

  public List<Object> getSourceEdges() {
    return sourceEdges;
  }

  public List<Object> getTargetEdges() {
    return targetEdges;
  }

  /**
   * Takes the node's current box as the insets and grows the layout box around it.
   */
  public void attach(final Node node, final GraphData graph) {
    final double x = graph.getX(node);
    final double y = graph.getY(node);
    insets = new NodeInsets(x, y, x + graph.getWidth(node), y + graph.getHeight(node));
    include(insets.getLeft(), insets.getTop());
    include(insets.getUpperBound(), insets.getBottom());
  }

  /**
   * Moves the box, the insets, the entries and the segments by (dx, dy).
   */
  public void setOffset(final double dx, final double dy) {
    offsetX += dx;
    offsetY += dy;
    minX += dx;
    maxX += dx;
    minY += dy;
    maxY += dy;
    if (insets != null) {
      insets = new NodeInsets(insets.left + dx, insets.top + dy, insets.right + dx, insets.bottom + dy);
    }
    move(sourceEdges, dx, dy);
    move(targetEdges, dx, dy);
    for (final double[] s : segments) {
      s[0] += dx;
      s[1] += dy;
      s[2] += dx;
      s[3] += dy;
    }
  }

  /**
   * Adds the other layout's box and segments, and its entries too if withEntries is set.
   */
  public void addLayout(final NodeLayout other, final boolean withEntries) {
    if (other.minX <= other.maxX) {
      include(other.minX, other.minY);
      include(other.maxX, other.maxY);
    }
    for (final double[] s : other.segments) {
      segments.add(s.clone());
    }
    if (withEntries) {
      sourceEdges.addAll(other.sourceEdges);
      targetEdges.addAll(other.targetEdges);
    }
  }

  /**
   * Drops the entries of the edge from both lists.
   */
  public void removeEdge(final Edge edge) {
    remove(sourceEdges, edge);
    remove(targetEdges, edge);
  }

  public void addSegment(final double x1, final double y1, final double x2, final double y2) {
    segments.add(new double[]{x1, y1, x2, y2});
    include(x1, y1);
    include(x2, y2);
  }

  private void include(final double x, final double y) {
    minX = Math.min(minX, x);
    minY = Math.min(minY, y);
    maxX = Math.max(maxX, x);
    maxY = Math.max(maxY, y);
  }

  private static void move(final List<Object> entries, final double dx, final double dy) {
    for (int i = 0; i < entries.size(); i++) {
      final EdgeEntry e = (EdgeEntry) entries.get(i);
      entries.set(i, new EdgeEntry(e.edge, e.coordinate + dx, e.offset + dy, e.port));
    }
  }

  private static void remove(final List<Object> entries, final Edge edge) {
    for (final Iterator<Object> it = entries.iterator(); it.hasNext();) {
      if (((EdgeEntry) it.next()).edge == edge) {
        it.remove();
      }
    }
  }

  /**
   * One edge at a bus row: the bus x (coordinate), the row y (offset) and the port the edge
   * takes at its node.
   */
  static final class EdgeEntry {
    private final Edge edge;
    private final double coordinate;
    private final double offset;
    private final Point port;

    EdgeEntry(final Edge edge, final double coordinate, final double offset, final Point port) {
      this.edge = edge;
      this.coordinate = coordinate;
      this.offset = offset;
      this.port = port;
    }

    public Edge getEdge() {
      return edge;
    }

    public double getCoordinate() {
      return coordinate;
    }

    public double getOffset() {
      return offset;
    }

    public Point getPort() {
      return port;
    }
  }

  /**
   * The box of the attached node; lower and upper bound are its left and right side.
   */
  static final class NodeInsets {
    private final double left;
    private final double top;
    private final double right;
    private final double bottom;

    NodeInsets(final double left, final double top, final double right, final double bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public double getLeft() {
      return left;
    }

    public double getTop() {
      return top;
    }

    public double getBottom() {
      return bottom;
    }

    public double getLowerBound() {
      return left;
    }

    public double getUpperBound() {
      return right;
    }
  }
}
