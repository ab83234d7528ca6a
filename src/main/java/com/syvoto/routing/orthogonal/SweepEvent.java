/*
 * An event of the orthogonal sweep: the vertical interval [low, high] at x of an opening (type 8)
 * or closing (type -8) obstacle or free range, its id, the object it stands for (a node, an edge or
 * a sight patch) and, with segments on, the sight patches it crosses.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.CoordinateList;

class SweepEvent {
  private final double x;
  private final double low;
  private final double high;
  private final byte type;
  private final long id;
  private Object data;

  /**
   * The sight patches this event crosses.
   */
  final CoordinateList segments = new CoordinateList();

  SweepEvent(double x, double low, double high, byte type, long id) {
    this.x = x;
    this.low = low;
    this.high = high;
    this.type = type;
    this.id = id;
  }

  double x() {
    return x;
  }

  double low() {
    return low;
  }

  double high() {
    return high;
  }

  byte type() {
    return type;
  }

  long id() {
    return id;
  }

  Object data() {
    return data;
  }

  void setData(Object data) {
    this.data = data;
  }

  /**
   * Records a crossed patch; if unique is set, a patch already recorded is not added again.
   */
  void addCrossing(boolean unique, SightPatch patch) {
    if (unique && segments.contains(patch)) {
      return;
    }
    segments.add(patch);
  }

  @Override
  public String toString() {
    return "SweepEvent[" + id + (type > 0 ? " open" : " close") + " x=" + x + " y=" + low + ".." + high + "]";
  }
}
