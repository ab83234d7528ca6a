/*
 * Maps edge routing styles to fixed int codes, 1 for POLYLINE and 5 for ARC, and back.
 */
package com.syvoto.routing;

/**
 * Routing styles for edges.
 */
public enum RoutingStyle {
  /**
   * Routes the edges as polylines.
   */
  POLYLINE(1),
  
  /**
   * Routes the edges as arcs.
   */
  ARC(5);
  
  private final int value;
  
  RoutingStyle(int value) {
    this.value = value;
  }

  /**
   * Return an int representation for this instance
   * @return int representation for this instance
   */
  public int getValue() {
    return value;
  }

  /**
   * Return the according instance for the given int value
   * @return the according instance for the given int value
   */
  public static final RoutingStyle fromValue(int value) {
    // Does a linear scan over the constants; any other int, such as 2, throws
    // IllegalArgumentException.
    for (RoutingStyle theInstance : values()) {
      if (value == theInstance.value)
        return theInstance;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
