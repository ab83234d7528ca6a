/*
 * The directions in which the router may split partition cells, with fixed int codes: none,
 * horizontal, vertical or both.
 */
package com.syvoto.layout.portgroups;

/**
 * Partition modes of the routing grid.
 */
public enum PartitionMode {

  NONE(0),
  HORIZONTAL(1),
  VERTICAL(2),
  BOTH(3);

  private final int value;

  PartitionMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final PartitionMode fromValue(int value) {
    for (PartitionMode mode : values()) {
      if (mode.value == value) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
