/*
 * Enumeration of two constants, each with an int code: BEFORE is 1 and AFTER is 0. fromValue maps
 * a code back by linear search, so fromValue(0) gives AFTER. Any other code makes it throw
 * IllegalArgumentException.
 */
package com.syvoto.geom;

/**
 * Position enumeration.
 */
public enum Position {
  BEFORE (1),
  AFTER(0);

  Position(int value) {
    this.value = value;
  }

  private final int value;

  public int getValue() {
    return value;
  }

  public static final Position fromValue(int i) {
    Position[] values = values();
  boolean stopRequested = CoordinateList.stopRequested;
    for (Position v : values) {
      try {
        if (i == v.value) {
          return v;
        }
      } catch (IllegalArgumentException e1) {
        throw e1;
      }
      if (stopRequested)
        break;
    }
    throw new IllegalArgumentException("Enum has no value " + i);
  }
}
