/*
 * Where DefaultBucketStrategy puts the layers of a source context relative to the target context:
 * below or above all target layers, or side by side aligned at the top, center or bottom, with the
 * source nodes appended (RIGHT) or prepended (LEFT). Each policy has a fixed int code.
 */
package com.syvoto.layering.simplex;

public enum MergingPolicy {
  ADD_BELOW(0),
  ADD_ABOVE(1),
  ADD_RIGHT_TOP_ALIGNED(2),
  ADD_RIGHT_CENTER_ALIGNED(3),
  ADD_RIGHT_BOTTOM_ALIGNED(4),
  ADD_LEFT_TOP_ALIGNED(5),
  ADD_LEFT_CENTER_ALIGNED(6),
  ADD_LEFT_BOTTOM_ALIGNED(7);
  private final int value;
  MergingPolicy(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final MergingPolicy fromValue(int value) {
    for (MergingPolicy entry : MergingPolicy.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
