/*
 * A set of Locations that lie on one line (share their coordinate on an axis), and the
 * constraints "this line at least d after that one" between anchors on a Locator.
 */
package com.syvoto.layout.labeling;

import java.util.ArrayList;
import java.util.List;

class Anchor {
  final List<Location> locations = new ArrayList<Location>();
  /** The anchor this one's locations moved to, if they did. */
  Anchor mergedInto;

  Anchor() {
  }

  Anchor(Location location) {
    addLocation(location);
  }

  /** Puts a location on this anchor; one already on another anchor brings that anchor's along. */
  public void addLocation(Location location) {
    Anchor old = location.anchor;
    if (old == this) {
      return;
    }
    if (old == null) {
      location.anchor = this;
      locations.add(location);
      return;
    }
    for (Location l : old.locations) {
      l.anchor = this;
      locations.add(l);
    }
    old.locations.clear();
    old.mergedInto = this;
  }

  /** A location of this anchor (the first one put on it). */
  public Location location() {
    return locations.isEmpty() ? null : locations.get(0);
  }

  /** On the given axis, second lies at least distance after first. */
  public static void addConstraint(Locator axis, Anchor first, Anchor second, int distance) {
    axis.require(first, second, distance);
  }
}
