/*
 * Two orientations with integer codes; fromCode searches them linearly and throws
 * IllegalArgumentException for any unmatched code.
 */
package com.syvoto.tree.layout;

enum Orientation2 {

  HORIZONTAL(0),
  VERTICAL(1);

  private final int code;
  Orientation2(final int code) {
    this.code = code;
  }
  public int getCode() {
    return code;
  }

  public static final Orientation2 fromCode(final int code) {
    for (Orientation2 direction : Orientation2.values()) {
      if (code == direction.code) {
        return direction;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
