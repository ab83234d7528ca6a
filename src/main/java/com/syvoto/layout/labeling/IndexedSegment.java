/*
 * A segment between two endpoints that carries a settable integer index and always reports itself
 * as fixed and not movable.
 */
package com.syvoto.layout.labeling;

class IndexedSegment extends SegmentBase {
   int index;

   public IndexedSegment(SegmentEndpoint a, SegmentEndpoint b, int index) {
      super(a, b);
      this.index = index;
   }

   @Override
   int getIndex() {
      return this.index;
   }

   void setIndex(int index) {
      this.index = index;
   }

   @Override
   boolean isFixed() {
      return true;
   }

   @Override
   boolean isMovable() {
      return false;
   }
}
