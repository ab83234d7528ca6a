/*
 * Mutable axis-aligned rectangle on doubles, given by its upper left corner and its size. Every
 * query reads the four values through getX, getY, getWidth and getHeight and every change goes
 * through setFrame, so a subclass (IntRectangle) that keeps them in its own fields only overrides
 * those five. A width or height of zero or less makes the rectangle empty: it contains and
 * intersects nothing.
 */
package com.syvoto.geom;

/**
 * A rectangle with double coordinates.
 */
public class Rectangle implements Cloneable {
  public double x;
  public double y;
  public double width;
  public double height;

  /**
   * Creates an empty rectangle at the origin.
   */
  public Rectangle() {
  }

  public Rectangle(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getMinX() {
    return getX();
  }

  public double getMinY() {
    return getY();
  }

  public double getMaxX() {
    return getX() + getWidth();
  }

  public double getMaxY() {
    return getY() + getHeight();
  }

  public double getCenterX() {
    return getX() + getWidth() / 2;
  }

  public double getCenterY() {
    return getY() + getHeight() / 2;
  }

  public void setFrame(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void setSize(double width, double height) {
    setFrame(getX(), getY(), width, height);
  }

  /**
   * Takes over the location and size of the given rectangle.
   */
  public void set(Rectangle r) {
    setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  public boolean isEmpty() {
    return getWidth() <= 0 || getHeight() <= 0;
  }

  /**
   * Grows this rectangle to the smallest one that also contains the point (px, py).
   */
  public void add(double px, double py) {
    final double x1 = Math.min(getMinX(), px);
    final double y1 = Math.min(getMinY(), py);
    setFrame(x1, y1, Math.max(getMaxX(), px) - x1, Math.max(getMaxY(), py) - y1);
  }

  /**
   * Grows this rectangle to the smallest one that also contains r.
   */
  public void add(Rectangle r) {
    union(this, r, this);
  }

  /**
   * Returns whether the point lies inside; the right and bottom borders are outside.
   */
  public boolean contains(double px, double py) {
    return !isEmpty() && px >= getX() && py >= getY() && px < getMaxX() && py < getMaxY();
  }

  /**
   * Returns whether r lies completely inside this rectangle.
   */
  public boolean contains(Rectangle r) {
    return !isEmpty() && !r.isEmpty() && r.getX() >= getX() && r.getY() >= getY()
        && r.getMaxX() <= getMaxX() && r.getMaxY() <= getMaxY();
  }

  /**
   * Returns whether the rectangle (rx, ry, rw, rh) and this one share inner points.
   */
  public boolean intersects(double rx, double ry, double rw, double rh) {
    return !isEmpty() && rw > 0 && rh > 0
        && rx + rw > getX() && ry + rh > getY() && rx < getMaxX() && ry < getMaxY();
  }

  public boolean intersects(Rectangle r) {
    return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
  }

  /**
   * Stores the smallest rectangle that contains a and b in dst; dst may be a or b.
   */
  public static void union(Rectangle a, Rectangle b, Rectangle dst) {
    final double x1 = Math.min(a.getMinX(), b.getMinX());
    final double y1 = Math.min(a.getMinY(), b.getMinY());
    final double x2 = Math.max(a.getMaxX(), b.getMaxX());
    final double y2 = Math.max(a.getMaxY(), b.getMaxY());
    dst.setFrame(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Stores the overlap of a and b in dst; dst may be a or b. Without overlap dst gets a negative
   * width or height.
   */
  public static void intersect(Rectangle a, Rectangle b, Rectangle dst) {
    final double x1 = Math.max(a.getMinX(), b.getMinX());
    final double y1 = Math.max(a.getMinY(), b.getMinY());
    final double x2 = Math.min(a.getMaxX(), b.getMaxX());
    final double y2 = Math.min(a.getMaxY(), b.getMaxY());
    dst.setFrame(x1, y1, x2 - x1, y2 - y1);
  }

  public Rectangle createIntersection(Rectangle r) {
    final Rectangle result = new Rectangle();
    intersect(this, r, result);
    return result;
  }

  public Rectangle createUnion(Rectangle r) {
    final Rectangle result = new Rectangle();
    union(this, r, result);
    return result;
  }

  /**
   * Returns a plain double rectangle with the same location and size.
   */
  public Rectangle toRectangle2D() {
    return new Rectangle(getX(), getY(), getWidth(), getHeight());
  }

  @Override
  public Rectangle clone() {
    try {
      return (Rectangle) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Rectangle)) {
      return false;
    }
    final Rectangle r = (Rectangle) o;
    return r.getX() == getX() && r.getY() == getY() && r.getWidth() == getWidth() && r.getHeight() == getHeight();
  }

  @Override
  public int hashCode() {
    long bits = Double.doubleToLongBits(getX() + 0.0);
    bits = bits * 31 + Double.doubleToLongBits(getY() + 0.0);
    bits = bits * 31 + Double.doubleToLongBits(getWidth() + 0.0);
    bits = bits * 31 + Double.doubleToLongBits(getHeight() + 0.0);
    return (int) (bits ^ (bits >>> 32));
  }

  @Override
  public String toString() {
    return "[" + getX() + ", " + getY() + ", " + getWidth() + ", " + getHeight() + "]";
  }
}
