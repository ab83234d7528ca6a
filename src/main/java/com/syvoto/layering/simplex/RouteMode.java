/*
 * Two routing modes, each tied to an int code; fromValue maps a code back to its constant.
 */
package com.syvoto.layering.simplex;

public enum RouteMode {
  COMPACT(0),
  TOPMOST(1);
  private final int value;

  RouteMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final RouteMode fromValue(int value) {
    for (RouteMode v : values()) {
      try {
        if (value == v.value) return v;
      } catch (IllegalArgumentException ibe) {
        throw ibe;
      }
    }
    // Any code other than 0 or 1 is rejected.
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  ;
}
