/*
 * A segment sight patch of a sweep that also takes the edge segments as obstacles.
 */
package com.syvoto.routing.orthogonal;

class EdgeSightPatch extends SegmentSightPatch {
  EdgeSightPatch(double x1, double y1, double x2, double y2, boolean vertical) {
    super(x1, y1, x2, y2, vertical);
  }
}
