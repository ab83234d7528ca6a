/*
 * A label as the label placers handle it: its box, its size and its preferred placement. The
 * per-edge and per-node arrays of these are registered under EdgeKeys.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.BoxPlacement;

public interface EdgeInfo {
  BoxPlacement getBox();

  LabelParams getParams();

  void setParams(LabelParams params);

  double getWidth();

  double getHeight();

  /**
   * Moves the label box so that its upper left corner is at (x, y).
   */
  void setLocation(double x, double y);
}
