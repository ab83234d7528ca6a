/*
 * One axis-parallel segment of a routed edge path at a given depth (its index in the path): the
 * direction it runs in, its fixed coordinate (x for vertical, y for horizontal segments), the
 * stretch it covers along its direction, the range its coordinate may move in, an optional label
 * range and its extent, the anchor that ties it to one end of its range, and the group of parallel
 * segments it was put into.
 */
package com.syvoto.layout.portgroups;

import com.syvoto.geom.Bend;
import com.syvoto.geom.Edge;
import com.syvoto.layout.core.LabelSide;

/**
 * Data of one segment of a routed edge path.
 */
public abstract class AbstractPortInfo {

  private final Edge edge;
  private final int depth;
  private final LabelSide side;
  private final Range range;
  private final Range labelRange;
  private final Range extent;
  private final double coordinate;
  private Anchor anchor = Anchor.NONE;
  private NodeGroup group;

  protected AbstractPortInfo(Edge edge, int depth, LabelSide side, Range range, Range labelRange, Range extent) {
    this.edge = edge;
    this.depth = depth;
    this.side = side;
    this.range = range;
    this.labelRange = labelRange;
    this.extent = extent;
    this.coordinate = range.getCenter();
  }

  /**
   * Builds the info of an axis-parallel segment; y grows downwards, so a segment whose end has the
   * smaller y runs up.
   */
  protected AbstractPortInfo(Edge edge, int depth, Bend bend) {
    this.edge = edge;
    this.depth = depth;
    double dx = bend.getEnd().getX() - bend.getStart().getX();
    double dy = bend.getEnd().getY() - bend.getStart().getY();
    if (Math.abs(dx) >= Math.abs(dy)) {
      side = dx >= 0 ? LabelSide.right : LabelSide.left;
      coordinate = bend.getStart().getY();
      extent = new Range(Math.min(bend.getStart().getX(), bend.getEnd().getX()), Math.max(bend.getStart().getX(), bend.getEnd().getX()));
    } else {
      side = dy >= 0 ? LabelSide.down : LabelSide.up;
      coordinate = bend.getStart().getX();
      extent = new Range(Math.min(bend.getStart().getY(), bend.getEnd().getY()), Math.max(bend.getStart().getY(), bend.getEnd().getY()));
    }
    range = new Range(coordinate, coordinate);
    labelRange = null;
  }

  public Edge getEdge() {
    return edge;
  }

  public int getDepth() {
    return depth;
  }

  public LabelSide getSide() {
    return side;
  }

  /**
   * The direction of the segment; the same as its side.
   */
  public LabelSide getDirection() {
    return side;
  }

  public boolean isVertical() {
    return side.isVertical();
  }

  public double getCoordinate() {
    return coordinate;
  }

  /**
   * The stretch the segment covers along its direction.
   */
  public Range getSpan() {
    return extent;
  }

  public Range getRange() {
    return range;
  }

  public Range getLabelRange() {
    return labelRange;
  }

  public Range getExtent() {
    return extent;
  }

  public Anchor getAnchor() {
    return anchor;
  }

  public void setAnchor(Anchor anchor) {
    this.anchor = anchor;
  }

  public NodeGroup getAssignedGroup() {
    return group;
  }

  public void assignGroup(NodeGroup group) {
    this.group = group;
  }
}
