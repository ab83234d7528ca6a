/*
 * Which end of a port range a segment is anchored to, with fixed int codes: none, the minimum or
 * the maximum end.
 */
package com.syvoto.layout.portgroups;

/**
 * Anchors of a range.
 */
public enum Anchor {

  NONE(0),
  MIN(1),
  MAX(2);

  private final int value;

  Anchor(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final Anchor fromValue(int value) {
    for (Anchor anchor : values()) {
      if (anchor.value == value) {
        return anchor;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
