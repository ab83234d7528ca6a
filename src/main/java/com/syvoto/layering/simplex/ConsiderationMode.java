/*
 * Lists four consideration modes with int codes 0 to 3. getValue returns a constant's code, and
 * fromValue scans all constants for a match, throwing IllegalArgumentException when none has the
 * given code.
 */
package com.syvoto.layering.simplex;

public enum ConsiderationMode {
  NEVER(0),
  CONSIDER_FOR_SELF_LOOPS(1),
  CONSIDER_FOR_DRAWING(2),
  CONSIDER_FOR_ROUTING(3);
  private final int value;
  ConsiderationMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final ConsiderationMode fromValue(int value) {
    for (ConsiderationMode entry : ConsiderationMode.values()) {
      if (value == entry.value) {
        return entry;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+ value);
  }
}
