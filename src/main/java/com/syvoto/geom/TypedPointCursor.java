/*
 * Cursor over the points of a PointPath that reads the current element as a Point; remove and
 * skip drop and step over points of the underlying list.
 */
package com.syvoto.geom;

/**
 * A cursor over {@link Point}s.
 */
public interface TypedPointCursor extends CoordinateIterator {
  /**
   * Returns the current point.
   */
  Point point();

  void remove();

  /**
   * Steps over the current point.
   */
  void skip();
}
