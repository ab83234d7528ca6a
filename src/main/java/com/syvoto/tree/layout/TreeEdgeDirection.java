/*
 * Four edge directions, each tied to an integer code; fromCode maps a code back by linear search
 * and throws IllegalArgumentException for an unknown code.
 */
package com.syvoto.tree.layout;

public enum TreeEdgeDirection {

  VERTICAL_TO_LEFT(1),
  VERTICAL_TO_RIGHT(3),
  HORIZONTAL_UPWARD(2),
  HORIZONTAL_DOWNWARD(0);

  private final int code;

  TreeEdgeDirection(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static final TreeEdgeDirection fromCode(final int code) {
    for (TreeEdgeDirection direction : TreeEdgeDirection.values()) {
      if (code == direction.code) {
        return direction;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
