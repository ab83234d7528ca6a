/*
 * Cursor over nodes: node() is the current element typed as a Node.
 */
package com.syvoto.geom;

public interface NodeCursor extends CoordinateIterator {
  /**
   * The node under the cursor.
   */
  Node node();
}
