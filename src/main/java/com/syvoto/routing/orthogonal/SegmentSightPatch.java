/*
 * A sight patch that also keeps the patches it crosses, i.e. the patches that end where it
 * starts.
 */
package com.syvoto.routing.orthogonal;

import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.CoordinateList;

class SegmentSightPatch extends SightPatch {
  final CoordinateList crossings = new CoordinateList();

  SegmentSightPatch(double x1, double y1, double x2, double y2, boolean vertical) {
    super(x1, y1, x2, y2, vertical);
  }

  /**
   * Adds the segment patches of the list to the crossings; if mutual is set, this patch is added
   * to theirs as well.
   */
  void attachSegments(boolean mutual, CoordinateList patches) {
    for (CoordinateIterator it = patches.cursor(); it.ok(); it.next()) {
      Object p = it.current();
      if (p == this || !(p instanceof SegmentSightPatch) || crossings.contains(p)) {
        continue;
      }
      crossings.add(p);
      if (mutual) {
        SegmentSightPatch other = (SegmentSightPatch) p;
        if (!other.crossings.contains(this)) {
          other.crossings.add(this);
        }
      }
    }
  }

  /**
   * Removes the patch from the crossings; if mutual is set, this patch is removed from its
   * crossings too.
   */
  void removeCrossing(boolean mutual, SegmentSightPatch patch) {
    crossings.remove(patch);
    if (mutual) {
      patch.crossings.remove(this);
    }
  }
}
