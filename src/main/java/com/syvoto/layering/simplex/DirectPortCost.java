/*
 * Ports of a node whose ports lie on the grid: the spacing is the grid width that fits the side,
 * the side length divided by the number of positions plus one, so the ports are spread over the
 * whole side with equal gaps.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.BoundingBox;

final class DirectPortCost extends PathCostBase {
  DirectPortCost(BoundingBox box, int side, boolean grouped) {
    super(box, side, grouped);
  }

  @Override
  public void reset() {
    final double sideLength = (side & 1) == 1 ? box.getHeight() : box.getWidth();
    spacing = sideLength / (getPositionCount() + 1);
    startOffset = spacing;
    endOffset = spacing;
    super.reset();
  }
}
