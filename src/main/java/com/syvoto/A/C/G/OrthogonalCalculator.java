/*
 * Path strategy for the pieces between a source node and its bus row: each piece starts at the
 * edge's source port and ends at the entry's bus point; a piece bends twice on the row halfway
 * between, and when its horizontal run is shorter than the edge's extra length it takes a
 * vertical jog in the middle that adds the missing length.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;

import java.util.ArrayList;
import java.util.List;

class OrthogonalCalculator implements PathStrategy {
  private final List<Object> entries;

  final NodeLayout layout;

  final RoutingContext context;

  OrthogonalCalculator(final List<?> entries, final NodeLayout layout, final RoutingContext context) {
    this.entries = new ArrayList<Object>(entries);
    this.layout = layout;
    this.context = context;
  }

  @Override
  public List<Object> createBends(final double x1, final double x2, final double offset) {
    final List<Object> bends = new ArrayList<Object>();
    bends.add(new Point(x1, offset));
    bends.add(new Point(x2, offset));
    return bends;
  }

  /**
   * For example, x1 = 0, x2 = 10 and an extra length of 30 give a jog of 10 up and down at x 5.
   */
  @Override
  public List<Object> createBends(final double x1, final double x2, final double offset, final SegmentLengths lengths) {
    final double jog = 0.5 * Math.max(0.0, lengths.getExtraLength() - Math.abs(x2 - x1));
    final double xm = 0.5 * (x1 + x2);
    final List<Object> bends = new ArrayList<Object>();
    bends.add(new Point(x1, offset - jog));
    bends.add(new Point(xm, offset - jog));
    bends.add(new Point(xm, offset + jog));
    bends.add(new Point(x2, offset + jog));
    return bends;
  }

  @Override
  public boolean shouldBend(final double x1, final double x2, final SegmentLengths lengths) {
    return Math.abs(x2 - x1) < lengths.getExtraLength();
  }

  /**
   * A polyline piece runs straight from end to end.
   */
  @Override
  public List<Object> createPolyline(final Edge edge, final double x1, final double x2) {
    return new ArrayList<Object>();
  }

  @Override
  public double getMidOffset(final Point start, final Point end, final Edge edge) {
    return 0.5 * (start.getY() + end.getY());
  }

  @Override
  public Point getStartPoint(final GraphData graph, final NodeLayout.EdgeEntry entry) {
    return graph.getSourcePosition(entry.getEdge());
  }

  @Override
  public Point getEndPoint(final GraphData graph, final NodeLayout.EdgeEntry entry) {
    return new Point(entry.getCoordinate(), entry.getOffset());
  }

  @Override
  public Node getTargetNode(final Edge edge) {
    return edge.source();
  }

  @Override
  public List<Object> getEntries() {
    return entries;
  }
}
