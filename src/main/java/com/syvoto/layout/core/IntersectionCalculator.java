/*
 * Computes where an edge path meets the outline of its end node. The result is relative to the
 * node centre, or null if the path does not cross the outline.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.Point;

public interface IntersectionCalculator {
  Point calculateIntersectionPoint(BoundingBox node, double xOffset, double yOffset, double dx, double dy);
}
