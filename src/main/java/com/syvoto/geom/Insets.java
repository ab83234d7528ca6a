/*
 * Four immutable doubles with value equality, an int hash, a copy method and a text form. The
 * public constructor and fromEdges take the same values in different argument orders.
 */
package com.syvoto.geom;

import com.syvoto.annotations.TypeNames;

/**
 * Immutable top, left, bottom and right insets.
 *
 */
public class Insets implements Cloneable {

  public final double top;
  
  public final double left;
  
  public final double bottom;
  
  public final double right;
  
  /**
   * Constructs insets from the given values.
   * @param top
   * @param right
   * @param bottom
   * @param left
   */
  public Insets( double top, double right, double bottom, double left ) {
    // The parameters come in top, right, bottom, left order, which differs from both the field
    // order and fromEdges.
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }
  
  /**
   * Constructs insets from values given in top, left, bottom, right order.
   * 
   * @return the instance
   */
  public static final Insets fromEdges( 
    double top, double left, double bottom, double right) 
  {
    // Reorders the arguments for the constructor: fromEdges(1, 2, 3, 4) gives top 1, left 2,
    // bottom 3, right 4.
    return new Insets( top, right, bottom, left);
  }
  
  public int hashCode() {
    // Each step truncates to int, so fractions are dropped. Example: top 1.5 with the other values
    // 0 gives 1, then 31, 961 and 29791.
    int retVal = (int) top;
    retVal = (int) (31 * retVal + left);
    retVal = (int) (31 * retVal + bottom);
    retVal = (int) (31 * retVal + right);
    
    return retVal;
  }
  
  
  public boolean equals( Object o ) {
    if( o == this ) {
      return true;
    }
    if( o instanceof Insets ) {
      Insets i = (Insets)o;
      return i.left == left &&
             i.bottom == bottom &&
             i.right == right &&
             i.top == top;
    }
    return false;
  }
  
  /**
   * Creates a copy of this instance.
   */
  public Insets clone() {
    try {
      // A shallow copy is enough because all fields are final doubles. The catch cannot fire,
      // since the class implements Cloneable.
      return (Insets)super.clone();
    } catch( CloneNotSupportedException cnse) {
      throw new RuntimeException(
        "Class doesn't implement java.lang.Cloneable");
    }
  }
  
  /**
   * Returns a string representation of this instance.
   */
  public String toString() {
    return TypeNames.shortName( getClass()) + 
      "[top=" + top + ";left=" + left +
      ";bottom=" + bottom + ";right=" + right +
      ']';
  }
}
