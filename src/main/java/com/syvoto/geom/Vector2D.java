/*
 * Mutable direction in the plane. new Vector2D(p, q) is the vector from q to p, a null q standing
 * for the origin. normalize and scale change the vector in place; rotate and the static helpers
 * return new vectors. Angles are in radians, counted counter-clockwise from the first vector to
 * the second in [0, 2*PI).
 */
package com.syvoto.geom;

/**
 * A vector in the plane.
 */
public class Vector2D {
  private double x;
  private double y;

  public Vector2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Creates the vector from q to p; a null q stands for the origin.
   */
  public Vector2D(Point p, Point q) {
    this(q == null ? p.x : p.x - q.x, q == null ? p.y : p.y - q.y);
  }

  public final double getX() {
    return x;
  }

  public final double getY() {
    return y;
  }

  public double length() {
    return Math.sqrt(x * x + y * y);
  }

  /**
   * Scales this vector to length 1; the zero vector stays as it is.
   */
  public void normalize() {
    final double l = length();
    if (l > 0) {
      x /= l;
      y /= l;
    }
  }

  /**
   * Multiplies this vector by the given factor.
   */
  public void scale(double factor) {
    x *= factor;
    y *= factor;
  }

  /**
   * Returns this vector turned counter-clockwise by the given angle in radians.
   */
  public Vector2D rotate(double angle) {
    final double cos = Math.cos(angle);
    final double sin = Math.sin(angle);
    return new Vector2D(x * cos - y * sin, x * sin + y * cos);
  }

  /**
   * Returns the point p moved by v.
   */
  public static Point translate(Point p, Vector2D v) {
    return new Point(p.x + v.x, p.y + v.y);
  }

  /**
   * Returns v turned counter-clockwise by a right angle.
   */
  public static Vector2D orthogonal(Vector2D v) {
    return new Vector2D(-v.y, v.x);
  }

  /**
   * Returns the counter-clockwise angle from a to b in [0, 2*PI).
   */
  public static double angle(Vector2D a, Vector2D b) {
    double d = Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x);
    if (d < 0) {
      d += 2 * Math.PI;
    }
    return d >= 2 * Math.PI ? d - 2 * Math.PI : d;
  }

  /**
   * The angle a + b brought into [0, 2*PI): with b the negated angle of a second direction, the
   * counter-clockwise turn from that direction to a.
   */
  public static double angleDifference(double a, double b) {
    double d = (a + b) % (2 * Math.PI);
    return d < 0 ? d + 2 * Math.PI : d;
  }

  /**
   * Whether a and b point the same way (parallel, same orientation, neither of length zero).
   */
  public static boolean isSameDirection(Vector2D a, Vector2D b) {
    double cross = a.x * b.y - a.y * b.x;
    double dot = a.x * b.x + a.y * b.y;
    return dot > 0 && Math.abs(cross) <= 1e-9 * Math.max(1, dot);
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ")";
  }
}
