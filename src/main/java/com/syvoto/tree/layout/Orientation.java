/*
 * Two layout orientations with integer codes 1 and 2; fromValue scans the constants for a matching
 * code and throws IllegalArgumentException when none matches.
 */
package com.syvoto.tree.layout;

public enum Orientation {
  HORIZONTAL(0x01),
  VERTICAL(0x02);

  private Orientation(final int value) {
    value_ = value;
  }

  public final int getValue() {
    return value_;
  }

  public static final Orientation fromValue(final int value) {
    final Orientation[] values = Orientation.values();
    for (Orientation possibleValue : values) {
      if (value == possibleValue.value_) {
        return possibleValue;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private final int value_;
}
