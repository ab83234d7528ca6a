/*
 * Where a parent is placed relative to the row of its children: over their left or right end,
 * the centre of their span or their median, beside the span (_OFFSET) or beside the span with
 * the edges running along a bus (_ON_BUS).
 */
package com.syvoto.tree.layout;

public enum Alignment {
  LEADING(0),
  CENTER(1),
  TRAILING(2),
  MEDIAN(3),
  LEADING_OFFSET(4),
  TRAILING_OFFSET(5),
  LEADING_ON_BUS(6),
  TRAILING_ON_BUS(7);

  private final int value;

  private Alignment(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final Alignment fromValue(int value) {
    for (Alignment result : values()) {
      if (value == result.value) {
        return result;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
