/*
 * One axis of an orthogonal drawing: a coordinate variable (Location) per node and per edge
 * segment, and minimum distances between anchors. solve gives every location the smallest
 * coordinate >= 0 that meets all distances (longest paths in the constraint graph).
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.Edge;
import com.syvoto.geom.Node;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Locator {
  private final Map<Object, Location> locations = new HashMap<Object, Location>();
  private final List<Anchor[]> pairs = new ArrayList<Anchor[]>();
  private final List<Integer> distances = new ArrayList<Integer>();

  public Location nodeLocation(Node node) {
    return locationOf(node);
  }

  public Location edgeLocation(Edge edge) {
    return locationOf(edge);
  }

  private Location locationOf(Object key) {
    Location l = locations.get(key);
    if (l == null) {
      l = new Location();
      new Anchor(l);
      locations.put(key, l);
    }
    return l;
  }

  void require(Anchor first, Anchor second, int distance) {
    pairs.add(new Anchor[] {first, second});
    distances.add(Integer.valueOf(distance));
  }

  /**
   * Computes the coordinates; constraints that close a cycle are dropped (Bellman-Ford style
   * relaxation stops after as many rounds as there are anchors).
   */
  public void solve() {
    Set<Anchor> anchors = new HashSet<Anchor>();
    for (Location l : locations.values()) {
      anchors.add(l.anchor);
    }
    for (Anchor[] p : pairs) {
      anchors.add(current(p[0]));
      anchors.add(current(p[1]));
    }
    Map<Anchor, Integer> pos = new HashMap<Anchor, Integer>();
    for (Anchor a : anchors) {
      pos.put(a, Integer.valueOf(0));
    }
    for (int round = 0; round < anchors.size(); round++) {
      boolean changed = false;
      for (int i = 0; i < pairs.size(); i++) {
        Anchor a = current(pairs.get(i)[0]);
        Anchor b = current(pairs.get(i)[1]);
        int want = pos.get(a).intValue() + distances.get(i).intValue();
        if (a != b && pos.get(b).intValue() < want) {
          pos.put(b, Integer.valueOf(want));
          changed = true;
        }
      }
      if (!changed) {
        break;
      }
    }
    for (Anchor a : anchors) {
      for (Location l : a.locations) {
        l.value = pos.get(a).intValue();
      }
    }
  }

  /** The anchor that now holds the locations of a (anchors merge when locations move). */
  private static Anchor current(Anchor a) {
    Anchor c = a;
    while (c.mergedInto != null) {
      c = c.mergedInto;
    }
    return c;
  }
}
