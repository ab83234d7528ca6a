/*
 * Cursor over edges: edge() is the current element typed as an Edge.
 */
package com.syvoto.geom;

public interface EdgeCursor extends CoordinateIterator {
  /**
   * The edge under the cursor.
   */
  Edge edge();
}
