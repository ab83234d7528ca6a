/*
 * IntRectangle keeps a rectangle as four public int fields and returns them as doubles from the
 * getters, so the inherited Rectangle operations see integer values. The constructors and most
 * mutators here end in setFrame, which truncates each double to int. Intersection and union
 * results are written into IntRectangle instances, so they are truncated in the same way.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * Instances of this class represent a rectangle, specified with int coordinates.
 */
@Internal
@Deprecated
public class IntRectangle extends Rectangle {
  @Deprecated
  @Internal
  public int minX, minY, height, width;

  public IntRectangle(int x, int y, int w, int h) {
    setFrameInts(x, y, w, h);
  }

  public IntRectangle(int width, int height) {
    setFrameInts(0, 0, width, height);
  }

  public IntRectangle(IntRectangle rect) {
    setFrameInts(rect.minX, rect.minY, rect.width, rect.height);
  }

  public IntRectangle() {
    this(0, 0, 0, 0);
  }

  @Deprecated
  @Internal
  public void resize(int width, int height) {
    setFrame(getX(), getY(), width, height);
  }

  public void setLocation(int x, int y) {
    setFrame(x, y, getWidth(), getHeight());
  }

  @Override
  public void setFrame(double x, double y, double width, double height) {
    // The int cast truncates toward zero. For example, x = -2.7 becomes -2 and a width of 3.9
    // becomes 3, so any fractional part is lost.
    this.minX = (int) x;
    this.minY = (int) y;
    this.width = (int) width;
    this.height = (int) height;
  }

  public void copyFrom(IntRectangle rect) {
    setFrameInts(rect.minX, rect.minY, rect.width, rect.height);
  }

  public void setFrameInts(int x, int y, int width, int height) {
    setFrame(x, y, width, height);
  }

  public void grow(int dx, int dy) {
    // Each edge moves outward by dx and dy. A 5x5 frame at (10,10) grown by (2,1) becomes a 9x7
    // frame at (8,9). Negative values shrink the rectangle instead.
    setFrame(getX() - dx, getY() - dy, getWidth() + 2 * dx, getHeight() + 2 * dy);
  }

  public void translate(int dx, int dy) {
    setFrame(getX() + dx, getY() + dy, getWidth(), getHeight());
  }

  public void setSize(int width, int height) {
    super.setSize(width, height);
  }

  public void intersect(IntRectangle rect) {
    // This rectangle is passed as both source and destination, so the intersection overwrites it
    // in place.
    Rectangle.intersect(this, rect, this);
  }

  public boolean contains(int x, int y) {
    return super.contains(x, y);
  }

  public boolean intersects(int x, int y, int w, int h) {
    return super.intersects(x, y, w, h);
  }

  public boolean containsRect(IntRectangle r ) {
    return super.contains(r);
  }

  @Override
  public Rectangle createIntersection(Rectangle pb) {
    // Using an IntRectangle as the destination routes the result through the truncating setFrame.
    final IntRectangle r = new IntRectangle();
    Rectangle.intersect(this, pb, r);
    return r;
  }

  public IntRectangle intersection(IntRectangle r) {
    // The cast relies on createIntersection returning the IntRectangle built there.
    return (IntRectangle) createIntersection(r);
  }

  public boolean intersectsRect(IntRectangle r) {
    return super.intersects(r);
  }

  @Override
  public Rectangle createUnion(Rectangle pb) {
    final IntRectangle r = new IntRectangle();
    Rectangle.union(this, pb, r);
    return r;
  }

  public IntRectangle union(IntRectangle r) {
    // The clone only supplies an IntRectangle destination. Union then overwrites its whole frame.
    final IntRectangle result = clone();
    Rectangle.union(this, r, result);
    return result;
  }

  /**
   * Checks whether the given object is a rectangle with the same location and size as this one.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Rectangle) {
      final Rectangle pb = (Rectangle) o;
      // Any Rectangle is compared through its getters, so a double-based rectangle with the same
      // integral values counts as equal.
      return pb.getX()      == this.getX() &&
             pb.getY()      == this.getY() &&
             pb.getWidth()  == this.getWidth() &&
             pb.getHeight() == this.getHeight();
    }
    return false;
  }

  @Override
  public double getX() {
    return this.minX;
  }

  @Override
  public double getY() {
    return this.minY;
  }

  @Override
  public double getHeight() {
    return this.height;
  }

  @Override
  public double getWidth() {
    return this.width;
  }

  @Override
  public boolean isEmpty() {
    // A width or height of zero or less counts as empty, as with a 5x0 rectangle.
    return getWidth() <= 0 || getHeight() <= 0;
  }

  public IntRectangle toBounds() {
    return new IntRectangle(this.minX, this.minY, this.width, this.height);
  }

  @Override
  public Rectangle toRectangle2D() {
    return new Rectangle(getX(), getY(), getWidth(), getHeight());
  }

  @Override
  public IntRectangle clone() {
    return new IntRectangle(this.minX, this.minY, this.width, this.height);
  }


}
