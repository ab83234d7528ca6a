/*
 * Hook around label placement: before a label is placed, prepare swaps its preferred placement for
 * the one adjust returns (subclasses change the copy, e.g. to move labels to a side), and apply or
 * dispose put the original placement back.
 */
package com.syvoto.layout.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public class LabelCallback {
  private Map<EdgeInfo, LabelParams> originals;

  public void init(GraphData graph) {
    originals = new IdentityHashMap<>();
  }

  /**
   * Returns the placement to use instead of the given one; this implementation returns a copy.
   */
  protected LabelParams adjust(LabelParams params) {
    return new LabelParams(params);
  }

  /**
   * Gives the label the adjusted placement for the side it is about to be placed on.
   */
  public void prepare(GraphData graph, EdgeInfo label, Object side) {
    if (originals == null) {
      init(graph);
    }
    if (!originals.containsKey(label)) {
      originals.put(label, label.getParams());
      label.setParams(adjust(label.getParams()));
    }
  }

  /**
   * Restores the original placement of a label after it has been placed.
   */
  public void apply(GraphData graph, EdgeInfo label) {
    if (originals != null && originals.containsKey(label)) {
      label.setParams(originals.remove(label));
    }
  }

  public void dispose(GraphData graph) {
    if (originals == null) {
      return;
    }
    for (Iterator<Map.Entry<EdgeInfo, LabelParams>> it = originals.entrySet().iterator(); it.hasNext();) {
      Map.Entry<EdgeInfo, LabelParams> e = it.next();
      e.getKey().setParams(e.getValue());
    }
    originals = null;
  }
}
