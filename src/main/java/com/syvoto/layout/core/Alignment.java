/*
 * How items are aligned inside the row they are placed in: at the row's start, its end, its centre,
 * or spread over the whole row. DEFAULT is LEADING. Values are int codes, read back by forValue.
 */
package com.syvoto.layout.core;

public enum Alignment {
  LEADING(1), TRAILING(2), JUSTIFY(3), CENTER(4);

  public static final Alignment DEFAULT = LEADING;

  private final int value;

  Alignment(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static Alignment forValue(int value) {
    for (Alignment a : values()) {
      if (a.value == value) {
        return a;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
