/*
 * An edge label as a plain record: the box it shares with another label and its own preferred
 * placement. EdgeRerouter gives the labels of the edges it reverses such copies, with the
 * placement turned to match the new direction.
 */
package com.syvoto.A.C.G;

import com.syvoto.geom.BoxPlacement;
import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.LabelParams;

class EdgeLabelInfo implements EdgeInfo {
  private final BoxPlacement box;
  private LabelParams params;

  EdgeLabelInfo(final BoxPlacement box, final LabelParams params) {
    this.box = box;
    this.params = params;
  }

  public BoxPlacement getBox() {
    return box;
  }

  public LabelParams getParams() {
    return params;
  }

  public void setParams(final LabelParams params) {
    this.params = params;
  }

  public double getWidth() {
    return box.getWidth();
  }

  public double getHeight() {
    return box.getHeight();
  }

  public void setLocation(final double x, final double y) {
    box.setLocation(x, y);
  }
}
