/*
 * A sight patch: the free rectangle from start to end swept between two events, either in the
 * vertical pass or (stored with swapped coordinates) in the horizontal one, with the events that
 * opened and closed it and whether an edge obstacle bounds it.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Point;

class SightPatch {
  /**
   * The corner with the smaller coordinates and the opposite corner.
   */
  final Point start;
  final Point end;
  private final boolean vertical;
  private SweepEvent startEvent;
  private SweepEvent endEvent;
  boolean blocked;

  SightPatch(double x1, double y1, double x2, double y2, boolean vertical) {
    this.start = new Point(Math.min(x1, x2), Math.min(y1, y2));
    this.end = new Point(Math.max(x1, x2), Math.max(y1, y2));
    this.vertical = vertical;
  }

  /**
   * Links the patch with the events that open and close it.
   */
  void link(SweepEvent start, SweepEvent end) {
    this.startEvent = start;
    this.endEvent = end;
  }

  SweepEvent startEvent() {
    return startEvent;
  }

  /**
   * Marks the patch as bounded by an edge obstacle instead of a node.
   */
  void markBlocked() {
    blocked = true;
  }

  /**
   * True for a patch of the vertical pass, false for one of the horizontal pass.
   */
  boolean kind() {
    return vertical;
  }

  @Override
  public String toString() {
    return (vertical ? "V" : "H") + "Patch[" + start + " - " + end + (blocked ? ", blocked" : "") + "]";
  }
}
