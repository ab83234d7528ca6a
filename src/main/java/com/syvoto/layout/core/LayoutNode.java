/*
 * An edge label box as the orientation stage transforms it: upper left corner, size, the up
 * direction of the box and the label's preferred placement.
 */
package com.syvoto.layout.core;

public interface LayoutNode {
  double getX();

  double getY();

  double getWidth();

  double getHeight();

  void setLocation(double x, double y);

  /**
   * Returns the up direction of the label box; changing it turns the box.
   */
  Direction getDirection();

  PortPlacement getPlacement();

  void setPlacement(PortPlacement placement);

  /**
   * A mutable direction vector.
   */
  final class Direction {
    private double x;
    private double y;

    public Direction(double x, double y) {
      this.x = x;
      this.y = y;
    }

    public double getX() {
      return x;
    }

    public double getY() {
      return y;
    }

    public void set(double x, double y) {
      this.x = x;
      this.y = y;
    }
  }
}
