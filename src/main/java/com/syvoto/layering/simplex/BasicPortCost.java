/*
 * Ports spaced evenly along the side, the default when neither grid snapping nor edge lengths
 * apply.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.BoundingBox;

final class BasicPortCost extends PathCostBase {
  BasicPortCost(BoundingBox box, int side, boolean grouped) {
    super(box, side, grouped);
  }
}
