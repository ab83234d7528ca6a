/*
 * The three ways this package draws the edge pieces between a node and its bus row, each with a
 * byte-sized code; fromCode finds the constant for a code.
 */
package com.syvoto.A.C.G;

enum RoutingStyle {
  ORTHOGONAL(0),

  POLYLINE(1),

  OCTILINEAR(2);

  private final int code;

  RoutingStyle(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * @throws IllegalArgumentException for a code no constant has
   */
  public static RoutingStyle fromCode(final int code) {
    for (final RoutingStyle style : values()) {
      if (style.code == code) {
        return style;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
