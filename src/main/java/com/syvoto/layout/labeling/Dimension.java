/*
 * Holds a mutable integer width and height that are compared and hashed by value; copy, clone and
 * the copy constructor each return a new instance.
 */
package com.syvoto.layout.labeling;

import com.syvoto.annotations.TypeNames;
import com.syvoto.annotations.Copyable;

class Dimension implements Copyable {
  private int height;
  private int width;

  public Dimension() {
    this(0, 0);
  }

  public Dimension(final Dimension dimension) {
    this(dimension.getWidth(), dimension.getHeight());
  }

  /**
   * Arguments are width then height, the reverse of the field declaration order.
   */
  public Dimension(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public Dimension copy() {
    return new Dimension(this.width, this.height);
  }

  public void setSize(final Dimension dimension) {
    this.width = dimension.getWidth();
    this.height = dimension.getHeight();
  }

  public void setSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * The int cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
   */
  public void setSizeFromDouble(final double width, final double height) {
    this.width = (int) width;
    this.height = (int) height;
  }

  @Override
  public int hashCode() {
    // For width 1 and height 2 the result is (23*37+1)*37+2 = 31526; since the setters change
    // these fields, resizing an instance held in a hash-based collection changes its hash.
    int result = 23;
    result = 37 * result + width;
    result = 37 * result + height;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality needs only matching width and height, which keeps it consistent with hashCode.
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Dimension)) {
      return false;
    } else {
      final Dimension other = (Dimension) obj;
      return other.getWidth() == width && other.getHeight() == height;
    }
  }

  @Override
  public String toString() {
    return TypeNames.nameOf(getClass()) + "[width=" + width + ",height=" + height + ']';
  }

  @Override
  public Dimension clone() {
    return new Dimension(getWidth(), getHeight());
  }
}
