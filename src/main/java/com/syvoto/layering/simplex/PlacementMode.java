/*
 * The kinds of layers: normal layers and the layers that hold the group nodes of edges grouped at
 * their source or at their target. Each kind has a fixed int code; fromValue maps a code back.
 */
package com.syvoto.layering.simplex;

public enum PlacementMode {
  NORMAL(0),
  SOURCE_GROUP_NODES(1),
  TARGET_GROUP_NODES(2);
  private final int value;
  PlacementMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final PlacementMode fromValue(int value) {
    for (PlacementMode entry : PlacementMode.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
