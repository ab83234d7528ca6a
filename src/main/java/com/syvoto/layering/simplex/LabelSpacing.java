/*
 * The gap between an edge label and its edge, taken from the label's placement parameters.
 */
package com.syvoto.layering.simplex;

import com.syvoto.layout.core.EdgeInfo;
import com.syvoto.layout.core.LabelParams;

final class LabelSpacing {
  private LabelSpacing() {
  }

  static double offsetOf(EdgeInfo label) {
    final LabelParams params = label.getParams();
    return params == null ? 0.0 : params.getDistance();
  }
}
