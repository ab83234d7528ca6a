/*
 * Cursor over the elements of a CoordinateList or of any other sequence. The moves and reads come
 * from Cursor; remove is optional, as in java.util.Iterator: only cursors of a CoordinateList
 * support it.
 */
package com.syvoto.geom;

/**
 * A cursor over a sequence of objects.
 */
public interface CoordinateIterator extends Cursor {
  /**
   * Removes the current element from the underlying sequence and moves on to the next one.
   * @throws UnsupportedOperationException if the sequence does not allow it
   */
  default void remove() {
    throw new UnsupportedOperationException("remove");
  }
}
