/*
 * A port of an edge end: its location and whether the edge leaves it horizontally (at the east or
 * west side of its node) or vertically.
 */
package com.syvoto.routing.orthogonal;

class Port {
  private final double x;
  private final double y;
  private final boolean horizontal;

  Port(double x, double y, boolean horizontal) {
    this.x = x;
    this.y = y;
    this.horizontal = horizontal;
  }

  double getX() {
    return x;
  }

  double getY() {
    return y;
  }

  boolean isHorizontal() {
    return horizontal;
  }

  @Override
  public String toString() {
    return "Port[" + x + ", " + y + (horizontal ? ", horizontal" : ", vertical") + "]";
  }
}
