/*
 * Immutable axis-aligned rectangle: the position x, y is held here, while width and height live in
 * the PortConstraint superclass, which every constructor fills through super. The geometry queries
 * (point and rectangle containment, intersection, gap and distance) all read those four values.
 * gapDistance and distanceTo share computeGap, and distanceTo returns 0 early through intersects.
 * equals, hashCode and compareTo combine the local x and y with the inherited size, and
 * getLocation builds and caches a Point on its first call.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * Abstraction for a rectangular area represented by x- and y-coordinate and the width and height of
 * the box.
 * <p>
 * Note that this is a <i>value object</i>, i.e. instances are immutable.
 * </p>
 */
public class Bounds2 extends PortConstraint implements RectItem {
  /**
   * Public for direct reads but final, so the position cannot change after construction; getX and
   * getY return the same values.
   */
  @Deprecated
  @Internal
  public final double x, y;

  /**
   * Cache for getLocation; the (Point, PortConstraint) constructor stores the caller's Point here,
   * so getLocation then returns that very instance.
   */
  private Point location; //lazy init for getLocation

  /**
   * Creates an empty rectangle.
   */
  public Bounds2() {
    // Zero-sized rectangle at the origin; location stays null until getLocation builds it.
    super(0, 0);
    this.x = this.y = 0.0;
  }

  /**
   * Creates a rectangle with the given size at the given location.
   * @param d The size.
   * @param v The location.
   */
  public Bounds2(Point v, PortConstraint d) {
    // Size comes from d, position from v.
    super(d.width, d.height);
    this.x = v.x;
    this.y = v.y;
    this.location = v;
  }

  /**
   * Creates a rectangle.
   * @param x The x-coordinate.
   * @param y the y-coordinate.
   * @param width The width.
   * @param height The height.
   */
  public Bounds2(double x, double y, double width, double height) {
    super(width, height);
    this.x = x;
    this.y = y;
  }

  /**
   * Returns the sum of the horizontal and the vertical gap between this rectangle and the specified
   * argument.
   *
   * @param other The other rectangle.
   * @return The distance.
   */
  public double gapDistance(Bounds2 other) {
    // Sum of the horizontal and vertical gaps, not a Euclidean distance: [0,0,10,10] and
    // [15,20,5,5] give 5 + 10 = 15.
    Vector2D gap = computeGap(this, other);
    return gap.getX() + gap.getY();
  }

  private static Vector2D computeGap(Bounds2 first, Bounds2 second) {
    // Read once; when it is set, the right-of and below tests also run after the left-of and above
    // tests have matched.
    final boolean stop = CoordinateList.stopRequested;
    // top-left and bottom-right corners of both rectangles
    Point a = new Point(first.getX(), first.getY());
    Point b = new Point(first.getX() + first.getWidth(), first.getY() + first.getHeight());
    Point c = new Point(second.getX(), second.getY());
    Point d = new Point(second.getX() + second.getWidth(), second.getY() + second.getHeight());

    // Each axis gap is the distance between facing edges, or 0 when the projections overlap or
    // touch, since b.x < c.x is strict; for [0,0,10,10] and [15,0,5,5], b.x = 10 < c.x = 15, so dx
    // = 5.
    double dx = 0;
    // first rectangle lies left of the second one
    final boolean leftOf = b.getX() < c.getX();
    if (leftOf) {
      dx += c.getX() - b.getX() < 0 ? -(c.getX() - b.getX()) : (c.getX() - b.getX());
    }
    // first rectangle lies right of the second one
    if ((stop || !leftOf) && a.getX() > d.getX()) {
      dx += d.getX() - a.getX() < 0 ? -(d.getX() - a.getX()) : (d.getX() - a.getX());
    }

    double dy = 0;
    // first rectangle lies above the second one
    final boolean above = b.getY() < c.getY();
    if (above) {
      dy += c.getY() - b.getY() < 0 ? -(c.getY() - b.getY()) : (c.getY() - b.getY());
    }
    // first rectangle lies below the second one
    if ((stop || !above) && a.getY() > d.getY()) {
      dy += d.getY() - a.getY() < 0 ? -(d.getY() - a.getY()) : (d.getY() - a.getY());
    }
    // Both components are non-negative and are 0 together when the rectangles overlap or touch on
    // both axes.
    return new Vector2D(dx, dy);
  }

  /**
   * Returns the distance between this rectangle and the specified argument. If both rectangles
   * intersect or touch, the distance becomes 0, otherwise a positive value is returned.
   *
   * @param other The other rectangle.
   * @return The distance.
   */
  public double distanceTo(Bounds2 other) {
    // Intersecting rectangles return 0 at once; touching ones do not intersect, but computeGap
    // then yields a zero vector, so they get 0 too. For [0,0,10,10] and [13,14,5,5] the gap vector
    // is (3,4) and its length is returned.
    return intersects(this, other) ? 0 : computeGap(this, other).length();
  }

  /**
   * Returns the x-coordinate of the left side of this rectangle.
   */
  public final double getX() {
    return this.x;
  }

  /**
   * Returns the y-coordinate of the top side of this rectangle.
   */
  public final double getY() {
    return this.y;
  }

  /**
   * Returns a Point representation of the location of this rectangle, i.e. (x,y).
   * @see #getX()
   * @see #getY()
   */
  public final Point getLocation() {
    // Built from x and y on the first call and reused afterwards.
    if (this.location == null) {
      this.location = new Point(this.x, this.y);
    }
    return this.location;
  }

  /**
   * Implementation that returns this.
   */
  @Override
  public Bounds2 getBounds() {
    // Already a rectangle, so no new object is made.
    return this;
  }

  /**
   * Checks whether this rectangle contains the given point. Points on the left and top border are
   * included, points on the right and bottom border are not.
   *
   * @param x1 The x-coordinate of the point.
   * @param y1 The y-coordinate of the point.
   * @return <code> true </code> if the point lies inside this rectangle, <code> false </code> otherwise
   */
  public boolean contains(double x1, double y1) {
    // Half-open rule: for [0,0,10,10], (0,0) is inside but (10,5) is not.
    return containsPoint(this.x, this.y, this.width, this.height, x1, y1,false);
  }

  /**
   * Retrieves whether a point at (x1, y1) lies in bounds defined by
   * x, y, width and height.
   *
   * @param x
   *            the x-coordinate of the bounds
   * @param y
   *            the y-coordinate of the bounds
   * @param width
   *            the width of the bounds
   * @param height
   *            the height of the bounds
   * @param x1
   *            the x-coordinate of the point
   * @param y1
   *            the y-coordinate of the point
   *
   * @return true iff x1, y1 is within x, y, width, height
   */
  public static final boolean contains(double x, double y, double width, double height, double x1,
      double y1){
    return containsPoint(x, y, width, height, x1, y1, false);
  }

  /**
   *
   * @param x The x-coordinate of the top-left corner of the rectangle
   * @param y The y-coordinate of the top-left corner of the rectangle
   * @param width The width of the rectangle
   * @param height The height of the rectangle
   * @param x1 The x-coordinate of the point
   * @param y1 The y-coordinate of the point
   * @param boundaryPointsInclusive if true, also the boundary points of the rectangle are within
   *        the rectangle
   * @return true iff the rectangle spanned by x, y, width and height
   *         contains the point (x1, y1)
   */
  public static final boolean containsPoint(double x, double y, double width, double height,
      double x1, double y1, boolean boundaryPointsInclusive) {
    if(boundaryPointsInclusive) {
      // Closed test: for x = 0 and width = 10, x1 = 10 passes since 10 - 0 <= 10.
      return x1 >= x && x1 - x <= width && y1 >= y && y1 - y <= height;
    } else {
      // Half-open test: x1 = 10 fails since 10 - 0 < 10 is false; a zero or negative width or
      // height contains no point.
      return x1 >= x && x1 - x < width && y1 >= y && y1 - y < height;
    }
  }

  /**
   * Checks whether this rectangle contains the given point. Points on the left and top border are
   * included, points on the right and bottom border are not.
   *
   * @param p The point.
   * @return <code> true </code> if the point lies inside this rectangle, <code> false </code> otherwise
   */
  public boolean contains(Point p) {
    return this.contains(p.x, p.y);
  }

  /**
   * Checks whether this rectangle contains the given rectangle.
   *
   * @param rect The given rectangle
   * @return <code> true </code> if the given rectangle lies completely inside this rectangle,
   *         <code> false </code> otherwise
   */
  public boolean containsRect(Bounds2 rect) {
    return this.containsRect(rect.x, rect.y, rect.width, rect.height);
  }

  /**
   * Checks whether this rectangle contains the given rectangle.
   *
   * @param x1 The x-coordinate of the top-left corner.
   * @param y1 The y-coordinate of the top-left corner.
   * @param w The width.
   * @param h The height.
   * @return <code> true </code> if the given rectangle lies completely inside this rectangle,
   *         <code> false </code> otherwise
   */
  public boolean containsRect(double x1, double y1, double w, double h) {
    // Tests the top-left corner with the half-open contains and the bottom-right corner inclusively,
    // so a rectangle reaching this one's right or bottom edge is accepted; [0,0,10,10] contains
    // itself.
    return this.contains(x1, y1)
        && containsPoint(this.x, this.y, this.width, this.height, x1 + w, y1 + h, true);
  }

  /**
   * Returns whether two rectangles intersect. Note, that the union of two touching rectangles does
   * not count as intersect.
   *
   * @param a The first rectangle.
   * @param b The second rectangle.
   * @return <code> true </code> if the two rectangles intersect, <code> false </code> otherwise
   */
  public static final boolean intersects(Bounds2 a, Bounds2 b) {
    // Strict comparisons on all four sides: [0,0,10,10] and [10,0,5,5] fail a.x + a.width > b.x
    // since 10 > 10 is false, so touching rectangles do not intersect.
    return (a.x + a.width > b.x && a.y + a.height > b.y && a.x < b.x + b.width && a.y < b.y
        + b.height);
  }

  /**
   * Overridden from {@link Object}: Usual representation of x, y, width and height.
   */
  @Override
  public String toString() {
    // The leading empty string makes every + a string concatenation rather than char arithmetic;
    // [1,2,3,4] prints as [1.0,2.0,3.0,4.0].
    return "" + '[' + this.x + ',' + this.y + ',' + this.width + ',' + this.height + ']';
  }

  /**
   * Returns a hash value for this rectangle.
   */
  @Override
  public int hashCode() {
    // Mixes the x bits shifted right by one with the y bits, folds the 64-bit result into an int
    // by XOR of its halves, and combines that with the superclass hash shifted left by one.
    long bits = Double.doubleToLongBits(this.x + 0.0) >> 1;
    bits ^= Double.doubleToLongBits(this.y + 0.0);
    return super.hashCode() << 1 ^ (int) (bits ^ (bits >> 32));
  }

  /**
   * Implementation of {@link Object#equals}. Checks whether the two rectangles have the same x, y
   * and width and height attributes.
   *
   * @param o The object to compare this rectangle to.
   * @return <code> true </code> if the given object is a rectangle and the same as this rectangle,
   *         <code> false </code> otherwise.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Bounds2)) {
      return false;
    }
    final Bounds2 other = (Bounds2) o;
    // Compares with ==, so the inherited width and height count as well as x and y.
    return other.x == this.x && other.y == this.y && other.width == this.width && other.height == this.height;
  }

  /**
   * Rectangles are compared lexicographically by their x, y, width and height attributes.
   *
   * @param o The other object to compare to.
   * @return -1, 0 or 1 if this object is less, equal or greater than the specified argument.
   */
  @Override
  public int compareTo(Object o) {
    // The cast throws ClassCastException for an argument that is not a Bounds2.
    final Bounds2 other = (Bounds2) o;
    if (this.x < other.x) {
      return -1;
    }
    if (this.x > other.x) {
      return 1;
    }
    if (this.y < other.y) {
      return -1;
    }
    if (this.y > other.y) {
      return 1;
    }
    // With equal x and y, the order is left to PortConstraint.compareTo.
    return super.compareTo(o);
  }
}
