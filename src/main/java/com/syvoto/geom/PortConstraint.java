/*
 * Immutable width and height pair with value equality and a natural order. equals compares both
 * doubles exactly, hashCode mixes their bit patterns, and compareTo sorts by width and then by
 * height, so sorted collections keep constraints of equal width together.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Internal;

/**
 * Holds the width and height of a port constraint.
 * Instances are ordered by width first and then by height.
 */
public class PortConstraint implements java.lang.Comparable {

  /**
   * Public and final, so it is set only by the constructor and can be read either directly or
   * through getWidth.
   */
  @Internal
  @Deprecated
  public final double width;
  @Internal
  @Deprecated
  public final double height;
  
  /**
   * Creates a new port constraint object
   * @param width the width of the port
   * @param height the height of the port
   */
  public PortConstraint( double width, double height) {
  	this.width = width;
    this.height = height;
  }

  /**
   * Retrieves the width specified for this port constraint
   * @return the width of the port
   */
  public final double getWidth() {
    return width;
  }

  /**
   * Retrieves the height specified for this port constraint
   * @return the height of the port
   */
  public final double getHeight() {
    return height;
  }
  
  
  /**
   * Compare port constraints by size.
   * @return true if both port constraints have the same width and height.
   */
  public boolean equals( Object lhs ) {
    if( this == lhs) return true;
    if( !(lhs instanceof PortConstraint) ) return false;
    PortConstraint rhs = (PortConstraint)lhs;
    return rhs.width == width && rhs.height == height;
  }
  
  /**
   * Combines the bit patterns of width and height.
   */
  public int hashCode() {
    // The width bits are shifted left one place before the XOR, so swapping width and height
    // usually changes the hash. The last line folds the high 32 bits into the low ones.
    long b = Double.doubleToLongBits(height + 0.0);
    long a = (Double.doubleToLongBits(width + 0.0)<<1) ^ b;
    return (int) (a ^ (a >> 32));
  }

  /**
   * Returns a string representation of this instance.
   */
  public String toString() {
    return "W: " + this.width + " H: " + this.height;
  }


  /**
   * Compares this object with the specified object for order.
   * Returns a negative integer, zero, or a positive integer as this object
   * is less than,  equal to, or greater than the specified object.
   * <p>
   * Widths are compared first; if they are equal, the heights decide.
   * </p>
   */
  public int compareTo( Object o ) {
    PortConstraint pc = (PortConstraint) o;
    // Equal constraints return 0 before any ordering test. The cast above throws
    // ClassCastException for any other type.
    if( this.equals( o ) )
      return 0;

    // Example: this (2, 5) against (3, 1): the other width, 3, is larger, so -1 is returned and
    // the heights are never compared.
    if( pc.width > width ) {
      return -1;
    }
    if( pc.width < width ) {
      return 1;
    }
    if( pc.height > height ) {
      return -1;
    }
    if( pc.height < height ) {
      return 1;
    }
    return 0;
  }

}
