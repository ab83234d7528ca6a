/*
 * Helpers on trees of GraphView items linked by parent().
 */
package com.syvoto.layout.labeling;

import java.util.HashSet;
import java.util.Set;

class TreeUtils {
  private TreeUtils() {
  }

  /** The deepest item that is a or b or an ancestor of both; null when they share no tree. */
  public static GraphView commonAncestor(GraphView a, GraphView b) {
    Set<GraphView> path = new HashSet<GraphView>();
    for (GraphView v = a; v != null; v = v.parent()) {
      path.add(v);
    }
    for (GraphView v = b; v != null; v = v.parent()) {
      if (path.contains(v)) {
        return v;
      }
    }
    return null;
  }
}
