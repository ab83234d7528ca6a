/*
 * Immutable point in the plane with public x and y. Points order by x and then by y, which is the
 * sweep order ConvexHull and Triangulator sort them in. The static helpers build new points or
 * measure Euclidean distances.
 */
package com.syvoto.geom;

/**
 * A point in the plane.
 */
public class Point implements Comparable<Object> {
  /**
   * The point (0, 0).
   */
  public static final Point ORIGIN = new Point(0, 0);

  public final double x;
  public final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public final double getX() {
    return x;
  }

  public final double getY() {
    return y;
  }

  /**
   * Returns the Euclidean distance to the given point.
   */
  public double distanceTo(Point p) {
    return distance(x, y, p.x, p.y);
  }

  /**
   * Returns the Euclidean distance to the point (px, py).
   */
  public double distanceTo(double px, double py) {
    return distance(x, y, px, py);
  }

  public static double distance(Point p, Point q) {
    return distance(p.x, p.y, q.x, q.y);
  }

  public static double distance(double x1, double y1, double x2, double y2) {
    final double dx = x2 - x1;
    final double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Returns the point halfway between p and q.
   */
  public static Point midpoint(Point p, Point q) {
    return new Point(0.5 * (p.x + q.x), 0.5 * (p.y + q.y));
  }

  /**
   * Returns the sum of p and q taken as vectors.
   */
  public static Point add(Point p, Point q) {
    return new Point(p.x + q.x, p.y + q.y);
  }

  /**
   * Returns p mirrored at the diagonal, i.e. (p.y, p.x).
   */
  public static Point swapped(Point p) {
    return new Point(p.y, p.x);
  }

  /**
   * Orders points by x and then by y.
   */
  public int compareTo(Object o) {
    final Point p = (Point) o;
    if (x != p.x) {
      return x < p.x ? -1 : 1;
    }
    if (y != p.y) {
      return y < p.y ? -1 : 1;
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Point)) {
      return false;
    }
    final Point p = (Point) o;
    return p.x == x && p.y == y;
  }

  @Override
  public int hashCode() {
    final long bits = Double.doubleToLongBits(x + 0.0) * 31 ^ Double.doubleToLongBits(y + 0.0);
    return (int) (bits ^ (bits >>> 32));
  }

  @Override
  public String toString() {
    return "X: " + x + " Y: " + y;
  }
}
