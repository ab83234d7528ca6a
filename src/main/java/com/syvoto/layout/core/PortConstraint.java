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

  /**
   * Node key: true for the nodes that take part in obstacle avoidance; the others are set aside
   * while it runs.
   */
  public static final TypedKey2<Boolean> EXCLUDED_KEY = new TypedKey2<>(
      Boolean.class, "ExcludedNodesDpKey");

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

  /**
   * The allowed sides as seen in the layout view of the orientation: the compass sides turn with
   * the rotation that brings the orientation to top-to-bottom, the flow sides stay.
   */
  public PortSide3 getSideFor(PortNodeStore orientation) {
    int value = side.getValue();
    int turned = value & ~(PortSide3.NORTH.getValue() | PortSide3.EAST.getValue()
        | PortSide3.SOUTH.getValue() | PortSide3.WEST.getValue());
    PortSide3[] compass = {PortSide3.NORTH, PortSide3.EAST, PortSide3.SOUTH, PortSide3.WEST};
    for (int i = 0; i < 4; i++) {
      if ((value & compass[i].getValue()) != 0) {
        turned |= compass[(i + quarterTurns(orientation)) % 4].getValue();
      }
    }
    return PortSide3.fromValue(turned);
  }

  /** The x of the fixed offset in the layout view of the orientation. */
  public double getXOffset(PortNodeStore orientation) {
    switch (orientation) {
      case BOTTOM_TO_TOP: return -x;
      case LEFT_TO_RIGHT: return -y;
      case RIGHT_TO_LEFT: return y;
      default: return x;
    }
  }

  /** The y of the fixed offset in the layout view of the orientation. */
  public double getYOffset(PortNodeStore orientation) {
    switch (orientation) {
      case BOTTOM_TO_TOP: return -y;
      case LEFT_TO_RIGHT: return x;
      case RIGHT_TO_LEFT: return -x;
      default: return y;
    }
  }

  /** The x of the fixed offset in the layout view, negated where the orientation is mirrored. */
  public double getX(PortNodeStore orientation, LayoutParams mirror) {
    return mirror != null && mirror.isMirrored(orientation) ? -getXOffset(orientation) : getXOffset(orientation);
  }

  /** The y of the fixed offset in the layout view; mirroring leaves it. */
  public double getY(PortNodeStore orientation, LayoutParams mirror) {
    return getYOffset(orientation);
  }

  /**
   * The port location of the candidate in the layout view: its side if exactly one compass side is
   * allowed, else ANY; fixed if the candidate is.
   */
  public PortLocation getLocation(PortNodeStore orientation) {
    int value = getSideFor(orientation).getValue();
    PortSide2 result = PortSide2.ANY;
    for (PortSide2 s : PortSide2.values()) {
      if (s != PortSide2.ANY && value == s.getCode()) {
        result = s;
      }
    }
    return PortLocation.create(result, fixed);
  }

  /** Clockwise quarter turns from the orientation's view to the layout view (top to bottom). */
  private static int quarterTurns(PortNodeStore orientation) {
    switch (orientation) {
      case LEFT_TO_RIGHT: return 1;
      case BOTTOM_TO_TOP: return 2;
      case RIGHT_TO_LEFT: return 3;
      default: return 0;
    }
  }

  @Override
  public String toString() {
    return "PortConstraint[" + side + (fixed ? " at " + x + ", " + y : "") + ", cost " + cost + "]";
  }
}
