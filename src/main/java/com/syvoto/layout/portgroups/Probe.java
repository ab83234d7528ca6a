/*
 * A stretch of a cell border that a path can cross: the interval [min, max] along the border, the
 * border's position on the other axis and its orientation. A vertical probe is a stretch of a
 * vertical line (x = position, y in the range). The search stores on it the length of the path up
 * to it and whether it lies on the low (left or top) border of its cell.
 */
package com.syvoto.layout.portgroups;

/**
 * A border interval of a routing cell.
 */
public class Probe {

  private final Range range;
  private final double position;
  private final boolean vertical;
  private double distance;
  private boolean left;

  public Probe(double min, double max, double position, boolean vertical) {
    this.range = new Range(Math.min(min, max), Math.max(min, max));
    this.position = position;
    this.vertical = vertical;
  }

  public double getPosition() {
    return position;
  }

  public Range getRange() {
    return range;
  }

  public boolean isVertical() {
    return vertical;
  }

  /**
   * The length of the path from its start up to this probe.
   */
  public double getDistance() {
    return distance;
  }

  void setDistance(double distance) {
    this.distance = distance;
  }

  /**
   * Whether the probe lies on the low border (left or top) of its cell.
   */
  public boolean isLeft() {
    return left;
  }

  void setLeft(boolean left) {
    this.left = left;
  }

  /**
   * Whether the two probes have the same orientation and their ranges share a stretch.
   */
  public boolean overlaps(Probe other) {
    return vertical == other.vertical && range.overlaps(other.range, 0);
  }

  /**
   * Whether both probes have the same orientation and lie within epsilon of each other.
   */
  public boolean isNear(Probe other, double epsilon) {
    return vertical == other.vertical && Math.abs(position - other.position) <= epsilon;
  }
}
