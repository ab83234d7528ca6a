/*
 * A segment between two endpoints with an index and the flags fixed and movable.
 */
package com.syvoto.layout.labeling;

abstract class SegmentBase {
  private final SegmentEndpoint first;
  private final SegmentEndpoint second;

  SegmentBase(SegmentEndpoint first, SegmentEndpoint second) {
    this.first = first;
    this.second = second;
  }

  SegmentEndpoint getFirst() {
    return first;
  }

  SegmentEndpoint getSecond() {
    return second;
  }

  abstract int getIndex();

  abstract boolean isFixed();

  abstract boolean isMovable();
}
