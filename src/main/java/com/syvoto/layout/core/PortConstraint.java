/*
 * A port candidate of an edge end: the node sides it may attach to (PortSide3 flags), optionally a
 * fixed offset from the node center, and the cost of using it. The candidates of the edge ends are
 * registered under SOURCE_KEY and TARGET_KEY (a Collection of PortConstraint per edge).
 */
package com.syvoto.layout.core;

import com.syvoto.geom.TypedKey2;

import java.util.Collection;

public class PortConstraint {
  public static final TypedKey2<Collection> SOURCE_KEY = new TypedKey2<>(
      Collection.class, "SourcePortCandidatesDpKey");

  public static final TypedKey2<Collection> TARGET_KEY = new TypedKey2<>(
      Collection.class, "TargetPortCandidatesDpKey");

  private final PortSide3 side;
  private final boolean fixed;
  private final double x;
  private final double y;
  private final double cost;

  private PortConstraint(PortSide3 side, boolean fixed, double x, double y, double cost) {
    this.side = side;
    this.fixed = fixed;
    this.x = x;
    this.y = y;
    this.cost = cost;
  }

  /**
   * A free candidate on the given sides, without cost.
   */
  public static PortConstraint create(PortSide3 side) {
    return create(side, 0.0);
  }

  public static PortConstraint create(PortSide3 side, double cost) {
    return new PortConstraint(side, false, 0.0, 0.0, cost);
  }

  /**
   * A fixed candidate at the offset (x, y) from the node center.
   */
  public static PortConstraint create(double x, double y, PortSide3 side, double cost) {
    return new PortConstraint(side, true, x, y, cost);
  }

  /**
   * A free candidate for the side of a port location.
   */
  public static PortConstraint create(PortLocation location) {
    return create(PortSide3.fromValue(location.getSide().getCode() == 0
        ? PortSide3.ANY.getValue() : location.getSide().getCode()));
  }

  public PortSide3 getSide() {
    return side;
  }

  /**
   * True if the candidate allows the given side.
   */
  public boolean hasSide(PortSide3 s) {
    return (side.getValue() & s.getValue()) != 0;
  }

  /**
   * True if the candidate has a fixed offset.
   */
  public boolean isFixed() {
    return fixed;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getCost() {
    return cost;
  }

  @Override
  public String toString() {
    return "PortConstraint[" + side + (fixed ? " at " + x + ", " + y : "") + ", cost " + cost + "]";
  }
}
