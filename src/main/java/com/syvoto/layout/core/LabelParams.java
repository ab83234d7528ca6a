/*
 * The preferred placement of an edge label: where along the edge (source end, center, target end,
 * at the ports), on which side of the edge (on it, left, right, above, below) and at which distance
 * from it, plus an angle of the label box. Label placers read these flags; a LabelCallback may
 * hand back an adjusted copy. A label at a port has no port to sit at once its edge is split into
 * pieces, so routers that split edges move it to that end (hasPreferredSide, needsAdjustment).
 */
package com.syvoto.layout.core;

public class LabelParams {
  /** Flags for the place along the edge. */
  public static final int AT_SOURCE = 1;
  public static final int AT_CENTER = 2;
  public static final int AT_TARGET = 4;
  public static final int AT_SOURCE_PORT = 8;
  public static final int AT_TARGET_PORT = 16;
  public static final int ANYWHERE = AT_SOURCE | AT_CENTER | AT_TARGET;

  /** Flags for the side of the edge. */
  public static final int ON_EDGE = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 4;
  public static final int ABOVE = 8;
  public static final int BELOW = 16;
  public static final int ANY_SIDE = ON_EDGE | LEFT | RIGHT;

  private int along;
  private int position;
  private double distance;
  private double angle;

  /**
   * Creates parameters that allow any place along the edge and any side, with no distance set.
   */
  public LabelParams() {
    this(ANYWHERE, ANY_SIDE, -1);
  }

  public LabelParams(int along, int position, double distance) {
    this.along = along;
    this.position = position;
    this.distance = distance;
  }

  public LabelParams(LabelParams other) {
    this(other.along, other.position, other.distance);
    this.angle = other.angle;
  }

  /**
   * Returns the flags for the place along the edge (AT_SOURCE, AT_CENTER, ...).
   */
  public int getAlong() {
    return along;
  }

  public void setAlong(int along) {
    this.along = along;
  }

  /**
   * Returns the angle of the label box in radians, 0 for an upright label.
   */
  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  /**
   * True if the label is to sit at the source port; on a split edge it goes to the source end.
   */
  public boolean hasPreferredSide() {
    return isAtSourcePort();
  }

  /**
   * True if the label is to sit at the target port; on a split edge it goes to the target end.
   */
  public boolean needsAdjustment() {
    return isAtTargetPort();
  }

  /**
   * Returns the side flags (ON_EDGE, LEFT, RIGHT, ABOVE, BELOW).
   */
  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * Returns the preferred distance between label and edge, or a negative value if none is set.
   */
  public double getDistance() {
    return distance;
  }

  public boolean isAtSource() {
    return (along & AT_SOURCE) != 0;
  }

  public boolean isAtCenter() {
    return (along & AT_CENTER) != 0;
  }

  public boolean isAtTarget() {
    return (along & AT_TARGET) != 0;
  }

  public boolean isAtSourcePort() {
    return (along & AT_SOURCE_PORT) != 0;
  }

  public boolean isAtTargetPort() {
    return (along & AT_TARGET_PORT) != 0;
  }

  /**
   * True if the label may sit at one of the edge ends but not at its center.
   */
  public boolean isAtEnds() {
    return (along & (AT_SOURCE | AT_TARGET)) != 0 && (along & AT_CENTER) == 0;
  }

  /**
   * True if the label may sit on the edge itself.
   */
  public boolean isCentered() {
    return (position & ON_EDGE) != 0;
  }

  public boolean isRight() {
    return (position & RIGHT) != 0;
  }

  public boolean isLeft() {
    return (position & LEFT) != 0;
  }

  public boolean isAbove() {
    return (position & ABOVE) != 0;
  }

  public boolean isBelow() {
    return (position & BELOW) != 0;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LabelParams)) {
      return false;
    }
    LabelParams p = (LabelParams) o;
    return along == p.along && position == p.position && Double.compare(distance, p.distance) == 0
        && Double.compare(angle, p.angle) == 0;
  }

  @Override
  public int hashCode() {
    return (along * 31 + position) * 31 + Double.hashCode(distance);
  }
}
