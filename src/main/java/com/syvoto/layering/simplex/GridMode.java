/*
 * How a node's ports relate to the grid: DEFAULT (no grid), ON_GRID (ports on grid lines) and
 * ON_SUBGRID (ports on a finer subgrid). Each mode has a fixed int code.
 */
package com.syvoto.layering.simplex;

public enum GridMode {
  DEFAULT(0),
  ON_GRID(1),
  ON_SUBGRID(2);
  private final int value;
  GridMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final GridMode fromValue(int value) {
    for (GridMode entry : GridMode.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
