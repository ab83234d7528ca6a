/*
 * Euclidean distance from a point to a line segment: the distance to the nearest point of the
 * segment, which is an end point when the perpendicular foot falls outside it.
 */
package com.syvoto.layout.energy;

final class DistanceCalculator {
  private DistanceCalculator() {
  }

  /**
   * Distance from (px, py) to the segment from (x1, y1) to (x2, y2); note the order of the
   * coordinates: both x values first, then both y values.
   */
  static double segmentPointDistance(double x1, double x2, double y1, double y2, double px, double py) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double lengthSquared = dx * dx + dy * dy;
    double t = lengthSquared == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
    t = Math.max(0, Math.min(1, t));
    double cx = x1 + t * dx - px;
    double cy = y1 + t * dy - py;
    return Math.sqrt(cx * cx + cy * cy);
  }
}
