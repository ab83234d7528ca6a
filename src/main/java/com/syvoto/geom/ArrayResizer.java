/*
 * Grows the arrays of a LayoutOptions when a slot's index lies beyond them. growth is the number
 * of cells IndexedSlot asks for, policy the number ObjectSlot asks for.
 */
package com.syvoto.geom;

/**
 * Grows the value arrays of {@link LayoutOptions}.
 */
public class ArrayResizer {
  int growth = 8;
  int policy = 8;

  /**
   * Grows each array of the owner that is not longer than length to length + amount cells
   * (at least one more), keeping its contents.
   */
  void resize(LayoutOptions owner, int length, int amount) {
    final int newLength = length + Math.max(amount, 1);
    if (owner.values.length <= length) {
      owner.values = java.util.Arrays.copyOf(owner.values, newLength);
    }
    if (owner.slots.length <= length) {
      owner.slots = java.util.Arrays.copyOf(owner.slots, newLength);
    }
  }
}
