/*
 * The side of a node an edge leaves from (NORTH, EAST, SOUTH, WEST, index 0..3 clockwise), the
 * same four directions as the turns of a path (LEFT is west, LEFT_INVERSE east, RIGHT north,
 * RIGHT_INVERSE south), and the marks SOURCE, TARGET and BEND_LABELS. Two values match when they
 * share a direction or a mark.
 */
package com.syvoto.layout.labeling;

enum PortSide {
  NORTH(0, 1), EAST(1, 2), SOUTH(2, 4), WEST(3, 8),
  RIGHT(0, 1), LEFT_INVERSE(1, 2), RIGHT_INVERSE(2, 4), LEFT(3, 8),
  SOURCE(-1, 16), TARGET(-1, 32), BEND_LABELS(-1, 64);

  private final int index;
  private final int mask;

  PortSide(int index, int mask) {
    this.index = index;
    this.mask = mask;
  }

  public int getIndex() {
    return index;
  }

  public boolean matches(PortSide other) {
    return other != null && (mask & other.mask) != 0;
  }

  public boolean isAtSource() {
    return this == SOURCE;
  }

  public static PortSide fromIndex(int index) {
    switch (index & 3) {
      case 0: return NORTH;
      case 1: return EAST;
      case 2: return SOUTH;
      default: return WEST;
    }
  }

  /** Turned clockwise by the given number of quarter turns. */
  public PortSide rotate(int quarters) {
    return index < 0 ? this : fromIndex(index + quarters);
  }

  public PortSide opposite() {
    switch (this) {
      case NORTH: return SOUTH;
      case SOUTH: return NORTH;
      case EAST: return WEST;
      case WEST: return EAST;
      case LEFT: return LEFT_INVERSE;
      case LEFT_INVERSE: return LEFT;
      case RIGHT: return RIGHT_INVERSE;
      case RIGHT_INVERSE: return RIGHT;
      case SOURCE: return TARGET;
      case TARGET: return SOURCE;
      default: return this;
    }
  }
}
