/*
 * Straight line segment between two points, the piece of a PointPath between two consecutive
 * points. intersection returns the common point of two segments, or null when they do not meet or
 * are parallel. As a RectItem its bounds are the rectangle spanned by the two points.
 */
package com.syvoto.geom;

/**
 * A line segment.
 */
public class Bend implements RectItem {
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

  /**
   * Whether the segment meets the axis-parallel box, its border included.
   */
  public boolean intersects(Bounds2 box) {
    return BoxPlacement.intersects(new BoxPlacement(box), this, 0);
  }

  /**
   * Whether the segment (x1, y1)-(x2, y2) meets the axis-parallel rectangle with the corners
   * (minX, minY) and (maxX, maxY), its border included.
   */
  public static boolean segmentIntersectsRect(double minX, double minY, double maxX, double maxY,
      double x1, double y1, double x2, double y2) {
    return new Bend(new Point(x1, y1), new Point(x2, y2))
        .intersects(new Bounds2(minX, minY, maxX - minX, maxY - minY));
  }

  public double getDeltaX() {
    return end.x - start.x;
  }

  public double getDeltaY() {
    return end.y - start.y;
  }

  /**
   * The vector from start to end.
   */
  public Vector2D direction() {
    return new Vector2D(end, start);
  }

  /**
   * The smallest axis-parallel rectangle holding the segment.
   */
  @Override
  public Bounds2 getBounds() {
    return new Bounds2(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.abs(end.x - start.x),
        Math.abs(end.y - start.y));
  }

  /**
   * Whether p lies on the segment, up to a rounding tolerance.
   */
  public boolean containsPoint(Point p) {
    return GeometryUtil.distanceToSegment(p.x, p.y, start.x, start.y, end.x, end.y) < 1e-9;
  }

  @Override
  public String toString() {
    return "[" + start + " - " + end + "]";
  }
}
