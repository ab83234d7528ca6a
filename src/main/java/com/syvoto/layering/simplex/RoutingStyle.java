/*
 * Three edge routing styles: POLYLINE, ORTHOGONAL and OCTILINEAR, each with a fixed int code.
 * fromValue maps a code back to its constant and throws IllegalArgumentException for others.
 */
package com.syvoto.layering.simplex;

public enum RoutingStyle {
  POLYLINE(0),
  ORTHOGONAL(1),
  OCTILINEAR(2);
  private final int value;
  RoutingStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final RoutingStyle fromValue(int value) {
    for (RoutingStyle entry : RoutingStyle.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
