/*
 * Four compass sides coded as single-bit flags 1, 2, 4 and 8, so they can be combined into one
 * mask.
 */
package com.syvoto.tree.layout;

public enum SideFlag {
  NORTH(1),
  EAST(2),
  SOUTH(4),
  WEST(8);

  private final int value;

  private SideFlag(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * Only single flags map back to a constant; a combined mask such as 3 matches none and throws.
   */
  public static final SideFlag fromValue(int value) {
    for (SideFlag result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
