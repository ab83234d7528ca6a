/*
 * Three routing styles coded 0 to 2; fromValue returns the matching constant by scanning the
 * values and throws IllegalArgumentException for any code outside that range.
 */
package com.syvoto.tree.layout;

public enum RoutingStyle {
  POLYLINE(0),
  ORTHOGONAL(1),
  STRAIGHT(2);

  private final int value;

  private RoutingStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final RoutingStyle fromValue(int value) {
    for (RoutingStyle result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
