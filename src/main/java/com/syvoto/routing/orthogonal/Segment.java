/*
 * Holds the two endpoint Points of a line segment in final fields and derives from them an
 * axis-aligned bounding box and an intersection test delegated to GeometryUtil.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Point;
import com.syvoto.geom.Bounds2;
import com.syvoto.geom.GeometryUtil;

// Helper class for representing segment geometry.
class Segment {
  final Point start;
  final Point end;
  
  // Creates a segment between the given points
  Segment(double startX, double startY, double endX, double endY) {
    // Always creates new Point objects, whereas the Point-based constructor stores the instances
    // it is given.
    this(new Point(startX, startY), new Point(endX, endY));
  }

  Segment(Point start, Point end) {
    this.start = start;
    this.end = end;
  }
  
  Point getStart() {
    return start;
  }
  
  double getStartX() {
    return start.x;
  }

  double getStartY() {
    return start.y;
  }
  
  Point getEnd() {
    return end;
  }
  
  double getEndX() {
    return end.x;
  }

  double getEndY() {
    return end.y;
  }
  
  // Returns a rectangle whose bounds match that of this segment.
  Bounds2 toRectangle() {
    double startX = start.x;
    double endX = end.x;
    double boxX = startX < endX ? startX : endX;
    double boxWidth = startX < endX ? endX - startX : startX - endX;
    double startY = start.y;
    double endY = end.y;
    double boxY = startY < endY ? startY : endY;
    double boxHeight = startY < endY ? endY - startY : startY - endY;
    return new Bounds2(boxX, boxY, boxWidth, boxHeight);
  }
  
  // Whether this segment and the other segment intersect.
  boolean intersects(Segment other) {
    return GeometryUtil.segmentsIntersect(other.getStartX(), other.getStartY(), other.getEndX(), other.getEndY(),
        getStartX(), getStartY(), getEndX(), getEndY());
  }
}
