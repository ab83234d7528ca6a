/*
 * Base of every cursor: a position over a sequence that can move both ways, be reset to either end
 * and report the element under it. ok is false once the cursor has left the sequence.
 */
package com.syvoto.geom;

public interface Cursor {
  /**
   * Whether the cursor points at an element.
   */
  boolean ok();

  /**
   * Moves to the next element.
   */
  void next();

  /**
   * Moves to the previous element.
   */
  void prev();

  /**
   * Moves to the first element.
   */
  void toFirst();

  /**
   * Moves to the last element.
   */
  void toLast();

  /**
   * The number of elements of the sequence.
   */
  int size();

  /**
   * The element under the cursor.
   */
  Object current();

  /**
   * Moves to the next element, wrapping to the first one at the end.
   */
  default void cyclicNext() {
    next();
    if (!ok()) {
      toFirst();
    }
  }

  /**
   * Moves to the previous element, wrapping to the last one at the start.
   */
  default void cyclicPrev() {
    prev();
    if (!ok()) {
      toLast();
    }
  }
}
