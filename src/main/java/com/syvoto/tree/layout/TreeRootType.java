/*
 * Four tree root kinds coded 0 to 3; fromValue maps a code back to its constant and rejects any
 * other code with IllegalArgumentException.
 */
package com.syvoto.tree.layout;

public enum TreeRootType {
  DIRECTED_ROOT(0),
  CENTER_ROOT(1),
  WEIGHTED_CENTER_ROOT(2),
  SELECTED_ROOT(3);

  private final int value;

  private TreeRootType(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final TreeRootType fromValue(int value) {
    for (TreeRootType result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
