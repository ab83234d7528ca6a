/*
 * Four compass sides coded 0 to 3; fromValue scans the constants and throws
 * IllegalArgumentException for a code outside that range.
 */
package com.syvoto.tree.layout;

public enum Side {
  NORTH(0),
  EAST(1),
  SOUTH(2),
  WEST(3);

  private final int value;

  private Side(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final Side fromValue(int value) {
    for (Side result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
