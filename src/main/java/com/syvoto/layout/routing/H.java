/*
 * Holds _A, the area of interest SegmentCollector searches: a rectangle (x, y, width, height) with
 * an anchor point getAnchor() through which the fallback segment runs.
 */
package com.syvoto.layout.routing;

import com.syvoto.geom.Bounds2;
import com.syvoto.geom.Point;

final class H {
  private H() {
  }

  static class _A extends Bounds2 {
    private final Point anchor;

    _A(double x, double y, double width, double height, Point anchor) {
      super(x, y, width, height);
      this.anchor = anchor;
    }

    Point getAnchor() {
      return anchor;
    }
  }
}
