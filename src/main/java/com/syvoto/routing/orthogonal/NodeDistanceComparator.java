/*
 * Orders ports by how far they lie from a reference point, measured along a single axis chosen per
 * port. The reference can be replaced with setReference between sorts, so one comparator instance
 * can serve several reference points.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.Point;

import java.util.Comparator;

/**
 * A Comparator that compares ports to each other, ordering them
 * based on their horizontal or vertical distance from a reference point.
 */
class NodeDistanceComparator implements Comparator<Object> {
  /**
   * The point from which the distances of the ports are measured.
   */
  private Point reference;

  /**
   * Creates a new NodeDistanceComparator instance with a specific reference point.
   */
  public NodeDistanceComparator(Point reference) {
    this.reference = reference;
  }

  /**
   * Sets a new reference point.
   */
  public void setReference(Point point) {
    this.reference = point;
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    Port np1 = (Port) obj1;
    Port np2 = (Port) obj2;
    if (np1 == null && np2 == null) {
      return 0;
    }
    // Null ports sort before any non-null port, and two nulls compare as equal.
    if (np1 == null) {
      return -1;
    }
    if (np2 == null) {
      return 1;
    }
    // A horizontal port is measured only by its x distance, and any other port only by its y
    // distance: with reference (10,0), a horizontal port at x=4 gives 6 whatever its y is.
    double npSide1 = np1.isHorizontal()
      ? Math.abs(np1.getX() - reference.x)
      : Math.abs(np1.getY() - reference.y);

    double npSide2 = np2.isHorizontal()
      ? Math.abs(np2.getX() - reference.x)
      : Math.abs(np2.getY() - reference.y);

    return npSide1 < npSide2 ? -1 : (npSide1 > npSide2 ? 1 : 0);
  }
}
