/*
 * Two modes, COMPACT coded 0 and SYMMETRIC coded 1; fromValue resolves a code by scanning the
 * constants and throws for anything else.
 */
package com.syvoto.tree.layout;

public enum SymmetryMode {
  COMPACT(0),
  SYMMETRIC(1);

  private final int value;

  private SymmetryMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final SymmetryMode fromValue(int value) {
    for (SymmetryMode result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
