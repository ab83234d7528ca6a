/*
 * Port stage: after the next stage has run, moves each edge end that sits at its node's center
 * onto the border of the node box, along the edge's first (or last) segment when that segment
 * is horizontal or vertical.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.PointPath;

public class PortConstraintSet extends LayoutStage {

  public PortConstraintSet(LayoutHost next) {
    super(next);
  }

  @Override
  public void visitGraph(GraphData graph) {
    notifyNext(graph);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (e.isSelfLoop()) {
        continue;
      }
      PointPath bends = graph.getPathPoints(e);
      Point towardsTarget = bends.size() > 0 ? bends.first() : graph.getCenter(e.target());
      Point towardsSource = bends.size() > 0 ? bends.last() : graph.getCenter(e.source());
      Point s = borderPoint(graph, e.source(), graph.getSourcePosition(e), towardsTarget);
      Point t = borderPoint(graph, e.target(), graph.getTargetPosition(e), towardsSource);
      if (s != null) {
        graph.setSourcePosition(e, s);
      }
      if (t != null) {
        graph.setTargetPosition(e, t);
      }
    }
  }

  /** The border point of node n on the axis-parallel segment from its center to p, or null. */
  private static Point borderPoint(GraphData graph, Node n, Point port, Point p) {
    Point c = graph.getCenter(n);
    if (port.getX() != c.getX() || port.getY() != c.getY()) {
      return null;
    }
    double w = graph.getWidth(n) / 2;
    double h = graph.getHeight(n) / 2;
    if (p.getX() == c.getX() && p.getY() != c.getY()) {
      return new Point(c.getX(), c.getY() + (p.getY() > c.getY() ? h : -h));
    }
    if (p.getY() == c.getY() && p.getX() != c.getX()) {
      return new Point(c.getX() + (p.getX() > c.getX() ? w : -w), c.getY());
    }
    return null;
  }
}
