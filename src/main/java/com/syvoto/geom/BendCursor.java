/*
 * Cursor over the segments of a PointPath. Besides the Cursor moves it reads the current segment
 * as a Bend, and it passes remove and skip on to the point cursor beneath it.
 */
package com.syvoto.geom;

/**
 * A cursor over {@link Bend} segments.
 */
public interface BendCursor extends Cursor {
  /**
   * Returns the current segment.
   */
  Bend bend();

  void remove();

  void skip();
}
