/*
 * Which of the four orientations are mirrored: a mask with one bit per PortNodeStore code (bit
 * 1 << getCode()). A mirrored orientation negates x in the layout view, so offsets read through
 * PortConstraint.getX and the rotated paths of the hierarchic layout come out mirrored. Values are
 * shared per mask; fromId gives the one for a mask and getId reads it back.
 */
package com.syvoto.layout.core;

public final class LayoutParams {
  private static final LayoutParams[] VALUES = new LayoutParams[16];

  static {
    for (int i = 0; i < VALUES.length; i++) {
      VALUES[i] = new LayoutParams(i);
    }
  }

  private final int id;

  private LayoutParams(int id) {
    this.id = id;
  }

  public static LayoutParams fromId(int id) {
    if (id < 0 || id >= VALUES.length) {
      throw new IllegalArgumentException("No mirror mask " + id);
    }
    return VALUES[id];
  }

  public int getId() {
    return id;
  }

  public boolean isMirrored(PortNodeStore orientation) {
    return (id & (1 << orientation.getCode())) != 0;
  }
}
