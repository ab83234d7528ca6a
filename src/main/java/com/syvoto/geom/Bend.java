/*
 * Straight line segment between two points, the piece of a PointPath between two consecutive
 * points. intersection returns the common point of two segments, or null when they do not meet or
 * are parallel.
 */
package com.syvoto.geom;

/**
 * A line segment.
 */
public class Bend {
  private final Point start;
  private final Point end;

  public Bend(Point start, Point end) {
    this.start = start;
    this.end = end;
  }

  public Point getStart() {
    return start;
  }

  public Point getEnd() {
    return end;
  }

  public double length() {
    return Point.distance(start, end);
  }

  /**
   * Returns the point where the two segments cross, or null if they do not meet; parallel
   * segments, also overlapping ones, give null.
   */
  public static Point intersection(Bend s, Bend t) {
    if (!GeometryUtil.segmentsIntersect(s.start.x, s.start.y, s.end.x, s.end.y,
        t.start.x, t.start.y, t.end.x, t.end.y)) {
      return null;
    }
    return GeometryUtil.intersectionPoint(s.start, s.end, t.start, t.end);
  }

  @Override
  public String toString() {
    return "[" + start + " - " + end + "]";
  }
}
