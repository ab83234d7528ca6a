/*
 * The kinds of edge segment the path search extends a path end by, each with a fixed int code:
 * a straight continuation, a bend, a straight run followed by a bend, a U-turn, and the final
 * segment into the target.
 */
package com.syvoto.layout.portgroups;

/**
 * Kinds of edge segments.
 */
public enum SegmentType {

  STRAIGHT(0),
  BENDING(1),
  STRAIGHT_BENDING(2),
  U_TURN(3),
  END(4);

  private final int value;

  SegmentType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final SegmentType fromValue(int value) {
    for (SegmentType type : values()) {
      if (type.value == value) {
        return type;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
