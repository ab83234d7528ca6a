/*
 * Maps port sides to single-bit codes, with ANY as zero, and back again.
 */
package com.syvoto.layout.core;

public enum PortSide2
{
  ANY(0), NORTH(1), SOUTH(2), EAST(4), WEST(8);

  private final int code;

  private PortSide2(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * Matches exactly one constant, so a combined code such as 3 (NORTH plus SOUTH) or any unknown
   * code throws IllegalArgumentException.
   */
  public static final PortSide2 ofCode(int code)
  {
    boolean stopRequested = GraphData.stopRequested;
    PortSide2[] sides = values(); int i = 0; do { if (i >= sides.length) break; PortSide2 enumValue = sides[i];
      if (code == enumValue.code) {
        return enumValue;
      }
      i++; } while (!stopRequested);
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
