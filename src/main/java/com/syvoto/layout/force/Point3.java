/*
 * A mutable three-component vector used by the force computations. The arithmetic methods change
 * the instance in place. subtract instead writes into a caller-supplied result and returns it, so
 * callers can reuse buffers. The comparison helpers treat components within 1e-5 of each other as
 * equal.
 */
package com.syvoto.layout.force;

/**
 * A mutable three-tuple of {@code double} values, usable as a vector
 * or as a point.
 */
final class Point3 implements ForceResult {

  // x, y, and z components, respectively.
  private double x;
  private double y;
  private double z;

  private static final boolean DEBUG = false;

  public Point3() {
  }

  /**
   * Reads the components of any Vector2 into this new point's own fields.
   */
  public Point3(Vector2 p) {
    this(p.getX(), p.getY(), p.getZ());
  }

  public Point3(double x, double y, double z) {
    setX(x);
    setY(y);
    setZ(z);
  }

  @Override
  public final void reset() {
    x = 0d;
    y = 0d;
    z = 0d;
  }

  @Override
  public final double length() {
    return Math.sqrt((x * x) + (y * y) + (z * z));
  }

  @Override
  public final ForceResult subtract(Vector2 y2, ForceResult result) {
    result.setX(x - y2.getX());
    result.setY(y - y2.getY());
    result.setZ(z - y2.getZ());
    return result;
  }

  @Override
  public final double distanceTo(Vector2 y2) {
    return Math.sqrt(((x - y2.getX()) * (x - y2.getX())) +
        ((y - y2.getY()) * (y - y2.getY())) +
        ((z - y2.getZ()) * (z - y2.getZ())));
  }

  @Override
  public final double squaredDistanceTo(Vector2 y2) {
    // Skips the square root taken by distanceTo; use it when only comparing distances.
    return ((x - y2.getX()) * (x - y2.getX())) + (
        (y - y2.getY()) * (y - y2.getY())) + (
        (z - y2.getZ()) * (z - y2.getZ()));
  }

  @Override
  public final void add(Vector2 y2) {
    // A null argument is ignored rather than failing, so a CompositeForce term that returns null
    // adds nothing.
    if (y2 == null) {
      return;
    }
    x += y2.getX();
    y += y2.getY();
    z += y2.getZ();
  }

  @Override
  public final void translate(double x, double y, double z) {
    this.x += x;
    this.y += y;
    this.z += z;
  }

  /**
   * Unlike add, this method has no null check, so a null vector throws a NullPointerException.
   */
  @Override
  public final void addScaled(Vector2 y2, double k) {
    this.x += y2.getX() * k;
    this.y += y2.getY() * k;
    this.z += y2.getZ() * k;
  }

  @Override
  public final double dot(Vector2 y2) {
    return (x * y2.getX()) + (y * y2.getY()) + (z * y2.getZ());
  }

  @Override
  public final void scale(double k) {
    this.x *= k;
    this.y *= k;
    this.z *= k;
  }

  @Override
  public final boolean isZero() {
    return x == 0.0d && y == 0.0d && z == 0.0d;
  }

  @Override
  public final void normalize() {
    scaleToLength(1.0d);
  }

  @Override
  public final void scaleToLength(double length) {
    double l = length();
    // A zero vector has no direction, so it stays zero instead of being divided by zero; normalize
    // therefore leaves (0,0,0) unchanged.
    if (l == 0.0d) {
      return;
    }
    // Example: (3,4,0) has length 5; scaling to length 10 gives f = 2 and the vector (6,8,0).
    double f = length / l;
    x *= f;
    y *= f;
    z *= f;
  }

  @Override
  public final double getX() {
    return x;
  }

  @Override
  public final void setX(double x2) {
    this.x = x2;
  }

  @Override
  public final double getY() {
    return y;
  }

  @Override
  public final void setY(double y2) {
    this.y = y2;
  }

  @Override
  public final double getZ() {
    return z;
  }

  @Override
  public final void setZ(double z2) {
    this.z = z2;
  }

  /**
   * Sets the x, y and z component in the same method call.
   *
   * @param x2 the new x value
   * @param y2 the new y value
   * @param z2 the new z value
   */
  @Override
  public final void set(double x2, double y2, double z2) {
    setX(x2);
    setY(y2);
    setZ(z2);
  }

  @Override
  public String toString() {
    return "Point3F{" + "x=" + x + ", y=" + y + ", z=" + z + '}';
  }

  /**
   * Each component may differ by at most 1e-5; for instance, x values 1.0 and 1.00002 differ by
   * 2e-5, so the result is false.
   */
  public final boolean approxEquals(Vector2 v) {
    // compares the components with a tolerance of 1e-5
    if (Math.abs(v.getX() - this.x) > 0.00001d) {
      return false;
    }
    if (Math.abs(v.getY() - this.y) > 0.00001d) {
      return false;
    }
    return Math.abs(v.getZ() - this.z) <= 0.00001d;
  }

  /**
   * A static form of approxEquals with the same per-component tolerance, usable on any two Vector2
   * values.
   */
  public static final boolean equalsWithin(Vector2 a, Vector2 b) {
    if (Math.abs(b.getX() - a.getX()) > 0.00001d) {
      return false;
    }
    if (Math.abs(b.getY() - a.getY()) > 0.00001d) {
      return false;
    }
    if (Math.abs(b.getZ() - a.getZ()) > 0.00001d) {
      return false;
    }
    return true;
  }

  private boolean valid = true;

  @Override
  public final void setValid() {
    valid = true;
  }

  @Override
  public final void setInvalid() {
    valid = false;
  }

  @Override
  public final boolean isValid() {
    return valid;
  }
}
